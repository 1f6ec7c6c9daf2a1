package app.payment.flow

import app.payment.ConfirmRequest
import java.util.TimerTask

/**
 * One tick of the confirmation poll: asks for the payment's status.
 */
internal class StatusPollTask(private val flow: PaymentFlow, private val request: ConfirmRequest) : TimerTask() {
    override fun run() {
        // Runs on the timer's own background thread, once per tick.
        PaymentFlow.pollStatus(flow, request)
    }
}
