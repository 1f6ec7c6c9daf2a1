/*
 * Deferred effect that asks the flow to start polling confirmation status for one request.
 */
package app.payment.flow

import app.payment.ConfirmRequest

internal class PaymentConfirmer(private val flow: PaymentFlow, private val paymentRequest: ConfirmRequest) :
    () -> Unit {
    override fun invoke() {
        flow.schedulePoll(paymentRequest)
    }
}
