package app.payment.state

/**
 * IsLoading carries the message to show while work runs; Idle means none is running.
 */
sealed class LoadingState {
    data class IsLoading(val message: String) : LoadingState()
    object Idle : LoadingState()
}
