package app.payment.flow

import app.payment.model.PaymentInfo

/**
 * Card payment flow; adds nothing beyond the shared flow state.
 */
internal class CardPaymentFlow(paymentInfo: PaymentInfo, stateManager: PaymentStateStore) :
    PaymentFlow(paymentInfo, stateManager)
