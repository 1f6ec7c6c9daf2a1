/*
 * Runnable that updates the OTP fragment's resend button: while counting it shows the prefix
 * followed by a 00:seconds countdown, otherwise it stops and clears the fragment's timer,
 * re-enables the button and shows the idle text.
 */
package app.otp

import androidx.core.content.ContextCompat
import app.payment.ui.OtpFragment
import app.payment.R

internal class ResendOtpTask(
    val counting: Boolean,
    val prefix: String,
    val seconds: String,
    val otpFragment: OtpFragment,
    val idleText: String,
) : Runnable {

    override fun run() {
        // With counting true, prefix "Resend in" and seconds "07" give "Resend in 00:07".
        val newText = if (counting) {
            "$prefix 00:$seconds"
        } else {
            otpFragment.resendTimer?.cancel()
            otpFragment.resendCountdown = 0
            otpFragment.resendTimer = null
            otpFragment.resendOtpBtn.setTextColor(ContextCompat.getColor(otpFragment.requireContext(), R.color.resend_enabled))
            otpFragment.resendOtpBtn.isEnabled = true
            otpFragment.resendOtpBtn.isClickable = true
            idleText
        }
        otpFragment.resendOtpBtn.setText(newText)
    }
}
