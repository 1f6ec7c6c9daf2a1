/*
 * After a 5000 ms delay on the flow's handler, checks the Visa payment's status by its paymentId
 * and dispatches the outcome as a Visa action.
 */
package app.payment.flow

import app.payment3.CardResult
import app.payment.state.Command
import app.payment.state.PaymentAction
import app.payment.state.VisaAction
import app.payment.state.VisaState
import app.service.ServiceFactory

internal class ScheduledRetryAction(private val flow: VisaAuthFlow, private val state: VisaState) :
    () -> Unit {
    override fun invoke() {
        scheduleDelayed()
    }

    private fun scheduleDelayed() {
        // confirm the Visa authorisation after 5 seconds
        flow.handler.postDelayed(
            {
                // flow.task is replaced only when the delayed block runs, not when invoke is
                // called, so during the 5 seconds the flow still holds its previous task.
                flow.task = ServiceFactory.instance.getCardService()
                    .checkCardinalStatus(state.paymentId) { result: CardResult?, e: Throwable? ->
                        val action = if (e == null && result != null) {
                            PaymentAction.ProcessSelectedOption(Command.Visa(VisaAction.ProcessedVisaCheckResult(result)))
                        } else {
                            val response = flow.toResponse(e)
                            PaymentAction.ProcessSelectedOption(Command.Visa(VisaAction.ProcessedVisaAuthResult(response)))
                        }
                        flow.stateManager.dispatch(action)
                    }
            }, 5000
        )
    }
}
