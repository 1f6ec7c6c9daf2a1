/*
 * Reports the OTP submission outcome as ProcessedOtpResult. Errors are first turned into a
 * CardResult by toResponse, so the dispatched action always carries a CardResult, never an
 * exception.
 */
package app.payment.flow

import app.payment.state.Command
import app.payment.state.OtpAction
import app.payment.state.PaymentAction
import app.payment3.CardResult

internal class OtpResultHandler(private val flow: OtpPaymentFlow) {

    fun handle(response: CardResult?, error: Throwable?) {
        // convert error to valid response
        val cardResult = if (error == null && response != null) response else flow.toResponse(error)
        val action = PaymentAction.ProcessSelectedOption(
                Command.OtpAction(
                        OtpAction.ProcessedOtpResult(cardResult)
                )
        )
        flow.stateManager.dispatch(action)
    }
}
