package app.payment.flow

import app.model.Customer

/**
 * All behaviour comes from AuthFlowBase; wallet login actions also target this flow.
 */
class CardPaymentFlow2(paymentInfo: Customer, stateManager: PaymentStateStore) : AuthFlowBase(paymentInfo, stateManager) {

}
