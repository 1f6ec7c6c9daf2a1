package app.payment.flow

import app.payment.gateway.PaymentGateway
import app.payment.UssdRequest

/**
 * Effect that requests a QR code and stores the call on the flow.
 */
internal class QrCodeRequestStarter(
    private val flow: QrCodeFlow,
    private val gateway: PaymentGateway,
    private val request: UssdRequest
) : () -> Unit {
    override fun invoke() {
        flow.call = gateway.requestQrCode(request, QrCodeResultHandler(request, flow))
    }
}
