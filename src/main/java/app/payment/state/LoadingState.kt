package app.payment.state

/**
 * IsLoading carries the message to show while work runs; NotLoading means none is running.
 */
sealed class LoadingState {
    data class IsLoading(val message: String) : LoadingState()
    object NotLoading : LoadingState()
}
