/*
 * Turns the outcome of a card authentication call into a Visa action and dispatches it through the
 * flow's state manager, so both success and failure move the flow forward.
 */
package app.payment.flow

import app.payment3.CardResult
import app.payment.state.Command
import app.payment.state.PaymentAction
import app.payment.state.VisaAction

internal class AuthResultHandler(private val flow: VisaAuthFlow) :
    (CardResult?, Throwable?) -> Unit {
    override fun invoke(result: CardResult?, t: Throwable?) {
        // Success needs no throwable and a non-null result. Any other pair, including both null,
        // is converted by flow.toResponse(t).
        val command = if (t == null && result != null) {
            PaymentAction.ProcessSelectedOption(Command.Visa(VisaAction.ProcessedVisaAuthResult(result)))
        } else {
            // convert error to valid auth response
            val response = flow.toResponse(t)
            PaymentAction.ProcessSelectedOption(Command.Visa(VisaAction.ProcessedVisaAuthResult(response)))
        }
        flow.stateManager.dispatch(command)
    }
}
