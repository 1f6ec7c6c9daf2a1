package app.payment3

/**
 * The 3-D Secure transaction that a card answer asks the customer to complete; it is sent back
 * with the authentication request.
 */
data class CardinalInfo(
    val transactionId: String? = null
)
