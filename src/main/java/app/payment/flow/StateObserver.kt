/*
 * Receives store state updates; the store skips observers that report inactive.
 */
package app.payment.flow

import app.payment.state.AppState

interface StateObserver {
    fun isActive(): Boolean

    fun onStateChanged(newState: AppState)
}
