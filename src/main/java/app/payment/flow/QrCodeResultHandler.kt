/*
 * Turns a QR code generation outcome into a ShowQrCode or ShowError action, wraps it as a
 * selected-option command and dispatches it.
 */
package app.payment.flow

import app.payment.QrCode
import app.payment.UssdRequest
import app.payment.state.AppError
import app.payment.state.Command
import app.payment.state.PaymentAction
import app.payment.state.QrCodeAction

internal class QrCodeResultHandler(private val request: UssdRequest, private val flow: QrCodeFlow) :
    (QrCode?, Throwable?) -> Unit {
    override fun invoke(qrCode: QrCode?, error: Throwable?) {
        // Only a non-null code with no error counts as success. The error case embeds a Generate
        // action holding the original request, so that same request can be dispatched again.
        val result = if (error == null && qrCode != null) {
            QrCodeAction.ShowQrCode(qrCode)
        } else {
            QrCodeAction.ShowError(
                AppError(
                    "An error occurred while generating the QR code, please try again",
                    PaymentAction.ProcessSelectedOption(Command.QrCodeAction(QrCodeAction.Generate(request)))
                )
            )
        }
        flow.stateManager.dispatch(PaymentAction.ProcessSelectedOption(Command.QrCodeAction(result)))
    }
}
