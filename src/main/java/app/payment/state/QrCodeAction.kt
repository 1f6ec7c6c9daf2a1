package app.payment.state

import app.payment.ConfirmRequest
import app.payment.QrCode
import app.payment.UssdPollResult
import app.payment.UssdRequest

/**
 * Actions of the QR code screen: generate the code, show it or its error, and confirm payment.
 */
sealed class QrCodeAction {
    /**
     * Start carries no data, so one shared instance serves every dispatch.
     */
    object Start : QrCodeAction()
    data class Generate(val paymentInfo: UssdRequest) : QrCodeAction()
    data class Confirm(val request: ConfirmRequest, val poll: Boolean) : QrCodeAction()
    data class ShowQrCode(val qrCode: QrCode) : QrCodeAction()
    /**
     * A failure carries an AppError, whose retry action repeats what failed.
     */
    data class ShowError(val error: AppError) : QrCodeAction()
    data class ProcessedPaymentResult(val result: UssdPollResult) : QrCodeAction()
    data class ShowMessage(val message: String) : QrCodeAction()
}
