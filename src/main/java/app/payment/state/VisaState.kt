/*
 * Immutable snapshot of the card payment screen: polling and verifying flags, remaining time,
 * optional error, loading state and payment data.
 */
package app.payment.state

import app.model.PaymentChannel
import app.payment3.CardinalInfo

data class VisaState(
    val channel: PaymentChannel,
    val isPolling : Boolean,
    val isVerifying : Boolean,
    val timeRemaining : Long,
    val errorMessage : Optional<String>,
    val loading : LoadingState,
    val paymentId : Int,
    val cardinalInfo : CardinalInfo
)
