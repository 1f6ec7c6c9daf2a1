package app.payment.flow

import app.model.Customer

/**
 * Adds nothing to PaymentFlowBase; PaymentFlowManager creates it lazily.
 */
class VisaAuthFlow(paymentInfo: Customer, stateManager: PaymentStateStore) :
        PaymentFlowBase(paymentInfo, stateManager) {

}
