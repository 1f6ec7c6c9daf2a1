/*
 * Effect that shows OTP entry again with an invalid-OTP error and dispatches it through the flow's
 * store. It copies the channel, payment id, message and disable option from the earlier OtpState.
 */
package app.payment.flow

import app.payment.state.Command
import app.payment.state.OtpAction
import app.payment.state.OtpState
import app.payment.state.PaymentAction

internal class OtpAuthenticator(private val request: OtpState, private val flow: OtpPaymentFlow) : () -> Unit {

    override fun invoke() {
        val otpAction = OtpAction.EnterOtp(
                channel = request.channel,
                paymentId = request.paymentId,
                otpMessage = request.otpMessage,
                canDisableOtp = request.showDisableOtp,
                error = "Invalid OTP provided"
        )

        flow.stateManager.dispatch(PaymentAction
                .ProcessSelectedOption(Command.OtpAction(otpAction)))
    }
}
