/*
 * Sealed set of OTP actions: showing the entry prompt, submitting a code, resending it, and the
 * processed result or a resend error.
 */
package app.payment.state

import app.model.PaymentChannel
import app.payment3.CardResult

sealed class OtpAction {
    data class EnterOtp(val channel: PaymentChannel, val paymentId: Int, val otpMessage: String, val canDisableOtp: Boolean, val error: String): OtpAction()
    data class ProcessOtp(val otp: String, val disableOtp: Boolean) : OtpAction()
    /**
     * paymentId is a String here but an Int in EnterOtp.
     */
    data class ResendOtp(val paymentId: String) : OtpAction()
    data class ProcessedOtpResult(val result:CardResult) : OtpAction()
    data class ResendError(val error: String = "") : OtpAction()
}
