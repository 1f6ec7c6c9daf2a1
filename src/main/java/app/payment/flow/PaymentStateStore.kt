package app.payment.flow

import android.os.Handler
import android.os.Looper
import app.model.Customer
import app.payment.state.AppState
import app.payment.state.PaymentAction
import java.util.ArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Holds app state; all reducing runs in order on one background thread, observers are notified on
 * the main thread.
 */
class PaymentStateStore(
        private val paymentInfo: Customer,
        private val reducer: (AppState, PaymentAction) -> Pair<AppState, (() -> Unit)?>
) {

    private val observers: MutableList<StateObserver> by lazy {
        ArrayList()
    }

    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * One thread runs dispatched actions one at a time, in dispatch order.
     */
    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }

    private var currentState: AppState

    /**
     * The new observer gets the current state at once on the caller's thread, not the main thread.
     */
    fun addObserver(observer: StateObserver) {
        observers.add(observer)
        observer.onStateChanged(currentState)
    }

    /**
     * Non-blocking; actions are reduced in the order dispatched.
     */
    fun dispatch(action: PaymentAction) {
        // schedule task for later
        executor.execute { processAction(action) }
    }

    // run on the single executor thread
    private fun processAction(action: PaymentAction) {
        // Effects are queued behind actions already waiting, so they run after them.
        val (newState, effect) = reducer.invoke(currentState, action)

        // update current state
        if (newState != currentState) updateState(newState)

        // invoke action handlers
        if (effect != null && !executor.isTerminated) {
            executor.execute { invokeRunnable(effect) }
        }
    }

    private fun invokeRunnable(action: () -> Unit) {
        action.invoke()
    }

    /**
     * currentState is written on the executor thread and read on the main thread.
     */
    private fun updateState(newState: AppState) {
        if (currentState == newState) {
            return
        }
        currentState = newState
        // Observers are always notified on the main thread, whatever thread calls updateState.
        // Observers read currentState when the post runs, so quick updates may show only the
        // latest state.
        mainHandler.post { notifyObservers() }
    }

    private fun notifyObservers() {
        for (observer in observers) {
            if (observer.isActive()) {
                observer.onStateChanged(currentState)
            }
        }
    }

    /**
     * Dispatching Start here queues it before any caller action.
     */
    init {
        currentState = AppState(paymentInfo)
        dispatch(PaymentAction.Start)
    }
}
