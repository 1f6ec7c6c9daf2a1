package app.payment.flow

import app.service.ServiceFactory
import app.payment.state.VisaState

/**
 * Effect that verifies the 3-D Secure step of the payment, sending its id as a string.
 */
internal class VisaVerifier(
    private val flow: VisaAuthFlow,
    private val paymentId: Int,
    private val state: VisaState
) : () -> Unit {
    override fun invoke() {
        // call check status
        val gateway = ServiceFactory.instance.getCardService()
        // The call is kept on flow.task; the Int id goes as its decimal string, so 42 is sent as
        // "42".
        flow.task =
            gateway.authenticateWithCardinal(
                paymentId.toString(),
                state.cardinalInfo, AuthResultHandler(flow)
            )
    }
}
