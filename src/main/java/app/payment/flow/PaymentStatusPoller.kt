/*
 * Starts status polling. A new named Timer is stored as the flow's pollTimer and runs a
 * StatusPollTask at once, then every 5000 ms.
 */
package app.payment.flow

import app.payment.ConfirmRequest
import java.util.Timer

internal class PaymentStatusPoller(
    private val flow: PaymentFlow,
    private val request: ConfirmRequest
) : () -> Unit {
    override fun invoke() {
        val task = StatusPollTask(flow, request)
        flow.pollTimer = Timer("Confirming code status")
        // poll code confirmation status every 5 seconds
        flow.pollTimer!!.schedule(task, 0, 5000)
    }
}
