/*
 * Card payment flow; all behaviour comes from AuthFlowBase.
 */
package app.payment.flow

import app.model.Customer

class CardAuthFlow(paymentInfo: Customer, stateManager: PaymentStateStore)
    : AuthFlowBase(paymentInfo, stateManager) {

}
