/*
 * Starts QR code generation on the given gateway, stores the returned task on the flow and routes
 * the outcome to QrCodeResultHandler with the same request.
 */
package app.payment.flow

import library.UssdQrService
import app.payment.UssdRequest

internal class QrCodeRequestStarter(
    private val flow: QrCodeFlow,
    private val gateway: UssdQrService,
    private val request: UssdRequest
) : () -> Unit {
    override fun invoke() {
        flow.task = gateway.generateQrCode(request, QrCodeResultHandler(request, flow))
    }
}
