package app.payment.flow

import app.payment3.CardResult
import app.payment.state.Command
import app.payment.state.OtpAction
import app.payment.state.PaymentAction

/**
 * Sends an OTP result; errors or a null result become a CardResult from toResponse.
 */
internal class ErrorResultHandler(private val flow: OtpFlow) :
    (CardResult?, Throwable?) -> Unit {
    override fun invoke(result: CardResult?, t: Throwable?) {
        // convert error to valid response
        val cardResult = if (t == null && result != null) result else flow.toResponse(e = t)
        flow.stateManager.dispatch(PaymentAction.ExecuteCommand(Command.Otp(OtpAction.ProcessedOtpResult(cardResult))))
    }
}
