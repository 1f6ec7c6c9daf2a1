package app.payment.flow

import app.payment.model.PaymentInfo

/**
 * Card auth flow; adds nothing beyond AuthFlowBase.
 */
internal class CardAuthFlow(paymentInfo: PaymentInfo, stateManager: PaymentStateStore) :
    AuthFlowBase(paymentInfo, stateManager)
