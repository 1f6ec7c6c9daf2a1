package app.payment.flow

import app.model.Customer
import app.model.PaymentChannel
import app.payment.state.PaymentState
import app.payment3.CardResult

abstract class PaymentFlowBase(var paymentInfo: Customer, val stateManager: PaymentStateStore) {

    /**
     * Handle of the current service call; each new request replaces it.
     */
    var task: CancelHandle? = null

    open fun toResponse(error: Throwable?): CardResult {
        TODO()
    }

    /**
     * By default no follow-up action; subclasses may override.
     */
    protected open fun resultWithAction(paymentType: PaymentChannel, state: PaymentState, response: CardResult)
            : Pair<PaymentState, (() -> Unit)?> {
        return Pair(state, null)
    }
}
