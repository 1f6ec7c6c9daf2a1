/*
 * Reports the OTP resend outcome as a ResendError action, where an empty message means success.
 */
package app.payment.flow

import app.payment.state.Command
import app.payment.state.OtpAction
import app.payment.state.PaymentAction
import app.payment3.CardResult

internal class ResendTokenHandler(private val flow: OtpPaymentFlow) {

    fun handle(response: CardResult?, error: Throwable?) {

        val failureMessage = "Error resending token, pls try again"

        // Example: "T0" gives ResendError(""). Any other code gives its description, or the
        // fallback when there is none. An error or a null response always gives the fallback.
        val action = if (error == null && response != null) {
            val otpSuccess = response.responseCode == "T0"
            val message = response.responseDescription ?: failureMessage

            when {
                otpSuccess -> OtpAction.ResendError("")
                else -> OtpAction.ResendError(message)
            }
        } else
            OtpAction.ResendError(failureMessage)

        flow.stateManager.dispatch(PaymentAction.ProcessSelectedOption(Command.OtpAction(action)))
    }
}
