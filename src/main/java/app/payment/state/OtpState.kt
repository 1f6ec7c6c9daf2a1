package app.payment.state

import app.model.PaymentChannel

/**
 * The OTP prompt of a card or wallet payment: its message, the error of the last code entered,
 * and the state of a resend.
 */
data class OtpState(
    val channel: PaymentChannel,
    val loading: LoadingState,
    val isResending: Boolean,
    val error: Optional<String>,
    val resendStatus: Optional<String>,
    val paymentId: Int,
    val otpMessage: String,
    val showDisableOtp: Boolean
)
