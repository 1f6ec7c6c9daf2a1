/*
 * Shows the one-time-code step of a payment, draws an OtpState into its views and turns button
 * taps into dispatched payment actions. renderState stores each state and, once the fragment is
 * attached, updates the title, the disable-OTP checkbox, the error label and the resend button;
 * onViewCreated binds the views and then replays the stored state. The resend button is held
 * disabled by a java.util.Timer that lowers resendCountdown once a second and posts a
 * ResendOtpTask to the button. resendEnabled keeps repeated renders from restarting that countdown
 * until a resending state arrives, and onDestroy cancels any timer still running.
 */
package app.payment.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.payment.res.Colors
import app.payment.res.Ids
import app.payment.res.Layouts
import app.payment.state.*
import app.payment.util.ErrorClearingWatcher
import app.otp.ResendOtpTask
import java.util.Timer
import java.util.TimerTask

/**
 * Passing this to setOnClickListener while overriding onClick means the base type serves as the
 * View.OnClickListener for all three buttons.
 */
internal class OtpFragment : BaseActionFragment() {

    private lateinit var otpEditText: EditText
    private lateinit var otpTitle: TextView
    private lateinit var errorLabel: TextView
    private lateinit var submitOtp: CardView
    private lateinit var cancelBtn: CardView
    /**
     * Internal rather than private, so it is visible across the module; the fragment itself is
     * handed to each ResendOtpTask.
     */
    internal lateinit var resendOtpBtn: Button
    private lateinit var disableOtp: CheckBox

    // otp resend timer
    internal var resendTimer: Timer? = null
    /**
     * Seconds left before resend: set to 30 when a countdown starts and lowered on the Timer's own
     * thread, not the main thread.
     */
    internal var resendCountdown = 0
    /**
     * True lets the next non-resending render start a countdown; cleared once one starts and set
     * again only when a state with isResending arrives.
     */
    private var resendEnabled = true

    // current otp state
    private lateinit var state: OtpState

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // extract views from layout
        otpEditText = view.findViewById(Ids.pinInputEditText)
        submitOtp = view.findViewById(Ids.submitOtp)
        otpTitle = view.findViewById(Ids.otpSubTitle)
        errorLabel = view.findViewById(Ids.errorLabel)
        cancelBtn = view.findViewById(Ids.cancelBtn)
        resendOtpBtn = view.findViewById(Ids.retryBtn)
        disableOtp = view.findViewById(Ids.disableOtp)

        // clear otp error when user begins editing input
        otpEditText.addTextChangedListener(ErrorClearingWatcher(errorLabel))

        // add click listeners
        cancelBtn.setOnClickListener(this)
        submitOtp.setOnClickListener(this)
        resendOtpBtn.setOnClickListener(this)
        // state is lateinit, so renderState must have been called at least once before the view is
        // created, or this read throws.
        renderState(state)
    }

    /**
     * Clears the typed code and turns the submit card back on, because onClick disabled it when
     * tapped.
     */
    fun showError(error: String) {
        otpEditText.setText("")
        errorLabel.text = error
        errorLabel.visibility = View.VISIBLE
        submitOtp.isEnabled = true
        submitOtp.isClickable = true
    }

    /**
     * The state is stored before the isAdded check so that onViewCreated can replay it later;
     * returning early also avoids requireContext, which throws when the fragment is not attached.
     */
    fun renderState(state: OtpState) {
        this.state = state

        // if we aren't added to an activity
        if (!isAdded) return

        otpTitle.text = state.otpMessage
        disableOtp.visibility = if (state.showDisableOtp) View.VISIBLE else View.GONE

        // check for errors
        val error = state.error
        // Only a Value shows an error; Empty leaves the label as it already is.
        if (error is Optional.Value) showError(error.value)

        // set otp resend button values
        if (resendEnabled && !state.isResending) {
            // setup countdown timer
            val retryError = state.resendStatus !is Optional.Empty

            resendOtpBtn.isEnabled = false
            resendOtpBtn.isClickable = false

            val color = if (retryError) Colors.error else Colors.text
            resendOtpBtn.setTextColor(ContextCompat.getColor(requireContext(), color))

            // setup text formatter
            val errorFormat = "An error occurred. Try again in"
            val format = "Didn't get it? Resend new code in"
            val countdownFormat = if (retryError) errorFormat else format

            // Shown straight away; the first tick runs at delay 0 and lowers the count to 29, so
            // the label moves on at once.
            val scheduledFormat = "$countdownFormat 00:30"
            resendOtpBtn.text = scheduledFormat

            val fallbackFormat = "Didn't get it? Resend new code"
            val errorFallback = "Resend new code"
            val resendFallback = if (retryError) errorFallback else fallbackFormat

            // counts down every second and restores the button when done
            val task = object : TimerTask() {
                override fun run() {
                    resendCountdown -= 1
                    val remaining = resendCountdown

                    // Views may only be touched on the main thread, so updates go through post.
                    // For example, 9 seconds left gives "... in 00:09"; %02d pads single
                    // digits, and the fixed 00 minutes holds because the count starts at
                    // 30.
                    resendOtpBtn.post(ResendOtpTask(remaining > 0, countdownFormat, String.format("%02d", remaining), this@OtpFragment, resendFallback))

                    // The count reaches 0 on the 30th tick, about 29 seconds in; that tick posts
                    // with remaining > 0 false and then stops the timer.
                    if (remaining <= 0) {
                        resendTimer?.cancel()
                        resendTimer = null
                    }
                }
            }

            // The count has to be set before scheduling, because the first tick runs immediately.
            resendCountdown = 30
            Timer("Waiting to resend").also { resendTimer = it }
                    .schedule(task, 0, 1000) // start counting down now
            resendEnabled = false
        } else if (state.isResending) {
            // Re-arms the countdown so that the next non-resending state starts a fresh 30
            // seconds.
            resendEnabled = true

            val scheduledFormat = "Resending OTP code..."
            resendOtpBtn.setTextColor(ContextCompat.getColor(requireContext(), Colors.text))
            resendOtpBtn.isEnabled = false
            resendOtpBtn.isClickable = false
            resendOtpBtn.text = scheduledFormat
        }
    }

    /**
     * The tapped view is disabled at once so a double tap cannot dispatch twice; it stays off
     * until showError or a later render turns it back on.
     */
    override fun onClick(view: View) {
        view.isEnabled = false
        view.isClickable = false

        // handle the clicked view
        when (view.id) {
            Ids.submitOtp -> {
                // get text from otp input
                var otp = otpEditText.text.toString().trim()

                // validate user input
                if (otp.length < 4) {
                    // A code shorter than 4 characters after trimming, such as "123", stops here
                    // without dispatching anything.
                    showError("Please enter a valid OTP")
                    return
                }

                // whether the user asked to disable otp
                val shouldDisableOtp = state.showDisableOtp && disableOtp.isChecked

                // dispatch event
                state().dispatch(PaymentAction.ProcessSelectedOption(
                        Command.OtpAction(OtpAction.ProcessOtp(otp, shouldDisableOtp))))
            }
            // paymentId goes through a string template, so it is sent as its text form whatever
            // its type.
            Ids.retryBtn -> {
                // dispatch event
                state().dispatch(PaymentAction.ProcessSelectedOption(
                        Command.OtpAction(OtpAction.ResendOtp("${state.paymentId}"))))
            }
            Ids.cancelBtn -> {
                // back from otp option screen
                goBackToFirstPage()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(Layouts.otpFragment, parent, false)
    }

    /**
     * Cancelling here stops the task from posting further updates to this fragment's button after
     * it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        resendTimer?.run {
            cancel()
            resendTimer = null
        }
    }
}
