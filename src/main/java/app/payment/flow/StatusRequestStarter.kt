package app.payment.flow

import app.payment.di.ServiceLocator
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
        val gateway = ServiceLocator.authGateway()
        // The second argument is always null here.
        flow.call =
            gateway.checkStatus(
                java.lang.String.valueOf(retryCount),
                null, AuthResultHandler(flow)
            )
    }
}
