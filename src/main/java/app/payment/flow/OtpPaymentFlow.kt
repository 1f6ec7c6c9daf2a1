/*
 * OTP flow; its behaviour comes from PaymentFlowBase and its helper classes.
 */
package app.payment.flow

import app.model.Customer

class OtpPaymentFlow(paymentInfo: Customer, stateManager: PaymentStateStore)
    : PaymentFlowBase(paymentInfo, stateManager) {

}
