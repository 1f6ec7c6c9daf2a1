/*
 * Immutable snapshot of a QR payment: fetched code, loading and polling flags, poll message and
 * error.
 */
package app.payment.state

import app.payment.QrCode

/**
 * Defaults give an idle state with nothing fetched or polling.
 */
data class QrCodeState(
    val qrCode: Optional<QrCode> = Optional.Empty(),
    val loading: LoadingState = LoadingState.NotLoading,
    val polling: Boolean = false,
    val wasManualPoll: Boolean = false,
    val pollMessage: Optional<String> = Optional.Empty(),
    val error: Optional<AppError> = Optional.Empty()
)
