/*
 * Shows the card-payment screen for a wallet, binding the card list, pay button, labels and the
 * expiry, CVV and PIN fields in onViewCreated. State from the view model arrives through
 * renderState, which only caches it until the view exists; onViewStateRestored then replays the
 * cached copy after binding. When the state holds no wallet, an error is shown and the screen
 * stays. When it holds a wallet, showPaymentInfo puts the payment amount on the pay button, shows
 * an error message and navigates the parent dialog back. Any edit to the expiry, CVV or PIN field
 * clears the error label through ErrorClearingWatcher.
 */
package app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.payment.R
import wallet.Wallet
import app.payment.state.Optional
import app.payment.state.VerveWalletState
import app.payment.ui.BaseActionFragment
import app.payment.ui.showError
import app.payment.util.ErrorClearingWatcher
import com.google.android.material.textfield.TextInputLayout
import com.interswitchng.iswmobilesdk.shared.views.edittext.CardExpiryEditText

internal class WalletCardPaymentFragment : BaseActionFragment() {

    private lateinit var rvCards: RecyclerView
    private lateinit var btnPay: CardView
    private lateinit var btnPayText: TextView
    private lateinit var errorText: TextView
    private lateinit var subtitleLabel: TextView
    private lateinit var etExpiryContainer: TextInputLayout
    private lateinit var etCvvContainer: TextInputLayout
    private lateinit var etPinContainer: TextInputLayout
    private lateinit var walletCardFormContainer: LinearLayout
    private lateinit var expiryEditText: CardExpiryEditText
    private lateinit var cvvEditText: EditText
    private lateinit var pinEditText: EditText

    /**
     * Holds the subtitle label's measured height in pixels; it stays 0 until the capture posted
     * from onViewCreated has run.
     */
    private var subtitleHeight: Int = 0

    private var state = VerveWalletState()

    /**
     * A view's height is only meaningful after a layout pass, so this method is called only from
     * the runnable posted in onViewCreated.
     */
    private fun captureSubtitleHeight() {
        subtitleHeight = subtitleLabel.height
    }

    private fun onBackClick(v: View) {
        parentDialog.navigateBack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rvCards = view.findViewById(R.id.rvCards)

        // buttons
        btnPay = view.findViewById(R.id.btnPay)
        btnPayText = view.findViewById(R.id.btnPayText)

        // labels
        errorText = view.findViewById(R.id.errorLabel)
        subtitleLabel = view.findViewById(R.id.walletSubTitle)

        // edit text fields
        etExpiryContainer = view.findViewById(R.id.etExpiryContainer)
        etCvvContainer = view.findViewById(R.id.etCvvContainer)
        etPinContainer = view.findViewById(R.id.etPinContainer)
        walletCardFormContainer = view.findViewById(R.id.walletCardFormContainer)

        // edit text fields
        expiryEditText = view.findViewById(R.id.etExpiry)
        cvvEditText = view.findViewById(R.id.etCvv)
        pinEditText = view.findViewById(R.id.pinInputEditText)

        // clear the error message when these fields change
        expiryEditText.addTextChangedListener(ErrorClearingWatcher(errorText))

        cvvEditText.addTextChangedListener(ErrorClearingWatcher(errorText))

        pinEditText.addTextChangedListener(ErrorClearingWatcher(errorText))

        // Posting defers the read to the view's message queue, so it runs after the label has been
        // laid out; reading the height directly here would typically give 0.
        subtitleLabel.post {
            captureSubtitleHeight()
        }

        // The back button lookup tolerates null, so a layout without back_btn skips the listener
        // instead of crashing.
        view.findViewById<View>(R.id.back_btn)?.setOnClickListener {
            onBackClick(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.wallet_pay_card_layout, container, false)
    }

    fun showPaymentInfo(state: Wallet) {
        // Formats paymentInfo's amount string, taken from the base class, into the
        // complete_payment_amount string resource.
        val amount = getString(R.string.complete_payment_amount, paymentInfo.amountString)
        btnPayText.text = amount

        val cardsToDisplay = state.paymentMethods.size
        val showDefaultCard = state.showDefaultCard
        val errorMessage = "No Wallet information found"

        showError(errorMessage)

        parentDialog.navigateBack()
    }

    /**
     * Until the view exists the state is only stored, not drawn; onViewStateRestored later renders
     * the stored copy, so the latest state is the one shown.
     */
    fun renderState(state: VerveWalletState) {
        if (view == null) {
            this.state = state
            return
        }

        // The wallet is an Optional, and the when covers both Empty and Value, so every rendered
        // state either shows "No cards available" or goes through showPaymentInfo.
        val verve = state.wallet

        when (verve) {
            is Optional.Empty -> {
                showError("No cards available")
            }
            is Optional.Value<Wallet> -> {
                showPaymentInfo(verve.value)
            }
        }
    }

    /**
     * Replays the state cached by renderState while there was no view, after the base class has
     * run its own onViewStateRestored.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        renderState(state)
    }
}
