package app.payment.flow

import app.payment.model.PaymentInfo

/**
 * QR flow; adds nothing beyond the shared flow state.
 */
internal class QrCodeFlow(paymentInfo: PaymentInfo, stateManager: PaymentStateStore) :
    PaymentFlow(paymentInfo, stateManager)
