package app.payment.state

/**
 * Whether the payment is still going on, or how it ended.
 */
enum class PaymentStatus {
    /**
     * Only ONGOING means the payment has not ended yet.
     */
    ONGOING, CANCELLED, COMPLETED
}
