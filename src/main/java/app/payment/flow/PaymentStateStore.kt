package app.payment.flow

import android.os.Handler
import android.os.Looper
import app.model.Customer
import app.payment.state.AppState
import app.payment.state.PaymentAction
import java.util.concurrent.Executors

class PaymentStateStore(
        private val paymentInfo: Customer,
        private val reducer: (AppState) -> AppState
) {

    private val observers = mutableListOf<StateObserver>()
    private val mainHandler = Handler(Looper.getMainLooper()) //forced to main thread
    /**
     * One thread runs dispatched actions one at a time, in dispatch order.
     */
    private val executor = Executors.newSingleThreadExecutor() //actions are processed in a background thread

    fun addObserver(observer: StateObserver) {
        observers.add(observer)
    }

    fun dispatch(action: PaymentAction) {
        executor.execute { processAction(action) }
    }

    fun updateState(state: AppState) {
        // Observers are always notified on the main thread, whatever thread calls updateState.
        mainHandler.post { notifyObservers(state) }
    }

    private fun notifyObservers(state: AppState) {
        observers.forEach { it.onStateChanged(state) }
    }

    private fun processAction(action: PaymentAction) {
        invokeRunnable(action)
    }

    private fun invokeRunnable(action: PaymentAction) {

        action.run()
    }
}
