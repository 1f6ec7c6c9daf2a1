/*
 * Carries the amount, merchant code and transaction reference for confirmation.
 */
package app.payment

data class ConfirmRequest(
    val amount: Long,
    val merchantCode: String,
    val transactionReference: String
)
