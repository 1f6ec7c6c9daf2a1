/*
 * Reports a failed payment by building a fixed T1 result, then runs the follow-up action that
 * flow.resultWithAction pairs with it, if there is one.
 */
package app.payment.flow

import app.payment3.CardResult
import app.payment.state.VisaState

internal class PaymentFailureAction(private val flow: VisaAuthFlow, private val state: VisaState) :
    () -> Unit {
    override fun invoke() {
        val response = CardResult("T1", "Unable to process payment.")
        flow.resultWithAction(state.channel, state, response).second?.invoke()
    }
}
