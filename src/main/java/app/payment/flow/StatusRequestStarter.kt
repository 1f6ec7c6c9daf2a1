package app.payment.flow

import app.service.ServiceFactory
import app.payment.state.VisaState

/**
 * Effect that checks Visa status, sending the retry count as a string.
 */
internal class StatusRequestStarter(
    private val flow: VisaAuthFlow,
    private val retryCount: Int,
    private val state: VisaState
) : () -> Unit {
    override fun invoke() {
        // call check status
        val gateway = ServiceFactory.instance.getCardService()
        flow.task =
            gateway.authenticateWithCardinal(
                java.lang.String.valueOf(retryCount),
                state.cardinalInfo, AuthResultHandler(flow)
            )
    }
}
