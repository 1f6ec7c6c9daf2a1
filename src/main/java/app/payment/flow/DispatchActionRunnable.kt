/*
 * Deferred effect that dispatches one prebuilt PaymentAction through the flow's state manager when
 * invoked.
 */
package app.payment.flow

import app.payment.state.PaymentAction

internal class DispatchActionRunnable(
    private val flow: VisaAuthFlow,
    private val paymentAction: PaymentAction
) : () -> Unit {
    override fun invoke() {
        flow.stateManager.dispatch(paymentAction)
    }

}
