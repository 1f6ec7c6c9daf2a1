package app.payment.flow

import android.os.Handler
import android.os.HandlerThread
import app.model.Customer

/**
 * Visa auth flow with its own handler thread for delayed work; PaymentFlowManager creates it
 * lazily.
 */
class VisaAuthFlow(paymentInfo: Customer, stateManager: PaymentStateStore) :
        PaymentFlowBase(paymentInfo, stateManager) {
    private val thread: HandlerThread by lazy {
        HandlerThread("VisaAuth")
    }

    /**
     * First use starts the thread, so no thread exists until the handler is needed.
     */
    val handler: Handler by lazy {
        thread.start()
        Handler(thread.looper)
    }
}
