package app.payment

/**
 * Every field may be null, including the short codes.
 */
data class UssdCode(
    val reference: String? = null,
    val bankShortCode: String? = null,
    val transactionReference: String? = null,
    val responseCode: String? = null,
    val defaultShortCode: String? = null
)
