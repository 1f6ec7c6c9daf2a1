/*
 * Immutable snapshot of a USSD payment: bank list, generated code, polling status, poll message
 * and error.
 */
package app.payment.state

import wallet.Bank
import app.payment.Ussd

/**
 * Two loading flags, issuersLoading and codeLoading, track the two fetches' progress apart.
 */
data class UssdCodeState(
    val banks: Optional<List<Bank>> = Optional.Empty(),
    val ussd: Optional<Ussd> = Optional.Empty(),
    val error: Optional<AppError> = Optional.Empty(),
    val polling: Boolean = false,
    val wasManualPoll: Boolean = false,
    val pollMessage: Optional<String> = Optional.Empty(),
    val issuersLoading: LoadingState = LoadingState.NotLoading,
    val codeLoading: LoadingState = LoadingState.NotLoading
)
