/*
 * Wallet payment flow; all behaviour comes from AuthFlowBase.
 */
package app.payment.flow

import app.model.Customer

class WalletFlow(paymentInfo: Customer, stateManager: PaymentStateStore) : AuthFlowBase(paymentInfo, stateManager) {

}
