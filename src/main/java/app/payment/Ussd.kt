/*
 * Holds optional USSD payment details, each field defaulting to null.
 */
package app.payment

data class Ussd(
    val reference: String? = null,
    val bankShortCode: String? = null,
    val transactionReference: String? = null,
    val responseCode: String? = null,
    val defaultShortCode: String? = null
)
