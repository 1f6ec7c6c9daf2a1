/*
 * QR payment flow; polling and result handling come from PaymentFlow.
 */
package app.payment.flow

import app.model.Customer

class QrCodeFlow(paymentInfo: Customer, stateManager: PaymentStateStore)
    : PaymentFlow(paymentInfo, stateManager) {

}
