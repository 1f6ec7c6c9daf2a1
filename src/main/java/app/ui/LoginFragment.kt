/*
 * Collects a username and password, checks them locally, and hands valid credentials to the shared
 * view model as a nested login action; the view model's later state comes back through
 * renderState. onProceedClick disables the proceed button before validation and re-enables it
 * itself only when local validation fails. After a dispatched login the button stays disabled
 * until renderState reports an invalid-credential flag or an authentication error. renderState
 * caches any state that arrives before the view exists, and onViewStateRestored replays that copy
 * once onViewCreated has bound the views.
 */
package app.ui

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.payment.R
import wallet.Credentials
import app.payment.state.WalletAction
import app.payment.state.Command
import app.payment.state.Optional
import app.payment.state.PaymentAction
import app.payment.state.VerveWalletState
import app.payment.ui.BaseActionFragment
import app.payment.util.ErrorClearingWatcher

internal class LoginFragment : BaseActionFragment() {
    private lateinit var proceedBtn: CardView
    private lateinit var errorText: TextView
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText

    private var state = VerveWalletState()

    private fun onBackClick(v: View) {
        parentDialog.navigateBack()
    }

    private fun onProceedClick(v: View) {
        // disable the button while the input is handled
        proceedBtn.isEnabled = false
        proceedBtn.isClickable = false

        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString().trim()

        val isUsernameEmpty = username.isEmpty()
        val isUsernameValidEmail = Patterns.EMAIL_ADDRESS.matcher(username).matches()
        val isUsernameValidPhone = Patterns.PHONE.matcher(username).matches()
        val validUsername = !isUsernameEmpty && (isUsernameValidPhone || isUsernameValidEmail)
        val validPassword = password.isNotEmpty()

        // show error message
        if (!validUsername || !validPassword) {
            var msg = ""
            // The username check wins, so when both fields are bad only the username message is
            // shown; the final empty branch cannot be reached inside this if.
            msg = if (!validUsername) {
                "enter a valid email or phone"
            } else if (!validPassword) {
                "enter a valid password"
            } else {
                ""
            }

            errorText.text = msg
            errorText.visibility = View.VISIBLE
            // Re-enabled here because no request was dispatched, so nothing else would turn the
            // button back on.
            proceedBtn.isEnabled = true
            proceedBtn.isClickable = true
        } else {

            // send the credentials to the view model
            val creds = Credentials(username, password)

            // The credentials are wrapped from the inside out: credentials, then wallet action,
            // then login command, then the selected-option payment action that the view model
            // receives.
            val authAction = PaymentAction.ProcessSelectedOption(
                Command.Login(
                    WalletAction.ProcessCredentials(creds)
                )
            )

            viewModel.dispatch(authAction)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        proceedBtn = view.findViewById(R.id.btnGetCards)
        errorText = view.findViewById(R.id.errorLabel)
        etUsername = view.findViewById(R.id.etUserName)
        etPassword = view.findViewById(R.id.etPassword)

        // hide error when user is typing
        etUsername.addTextChangedListener(ErrorClearingWatcher(errorText))
        etPassword.addTextChangedListener(ErrorClearingWatcher(errorText))

        view.findViewById<View>(R.id.back_btn)?.setOnClickListener {
            onBackClick(it)
        }

        proceedBtn.setOnClickListener {
            onProceedClick(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        return inflater.inflate(R.layout.login_username_layout, container, false)
    }

    /**
     * As in the wallet screen, the state is cached until the view exists and then replayed from
     * onViewStateRestored.
     */
    fun renderState(state: VerveWalletState) {
        if (view == null) {
            this.state = state
            return
        }

        // An invalid-credential flag takes precedence over any errorAuthenticating message.
        if (state.invalidCredential) {
            errorText.text = "Invalid username or password"
            errorText.visibility = View.VISIBLE
            proceedBtn.isEnabled = true
        } else {
            // When errorAuthenticating holds no text the method returns early, leaving the
            // button's enabled and clickable flags unchanged.
            when (val error = state.errorAuthenticating) {
                is Optional.Value<String> -> {

                    errorText.text = error.value
                    errorText.visibility = View.VISIBLE
                    proceedBtn.isEnabled = true
                }
                else -> return
            }
        }
        // Reached only after one of the error branches has shown text, which restores the clicks
        // that onProceedClick turned off.
        proceedBtn.isClickable = true
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        renderState(state)
    }
}
