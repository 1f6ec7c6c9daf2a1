/*
 * Carries amount, surcharge, currency, merchant reference and an optional bank code.
 */
package app.payment

data class UssdRequest(
    val amount: Long,
    val surcharge: String,
    val currencyCode: String,
    val merchantTransactionReference: String,
    val bankCode: String? = null
)
