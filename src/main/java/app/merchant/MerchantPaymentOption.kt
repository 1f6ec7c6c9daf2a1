/*
 * Pairs a payable code with a provider code and an enabled flag.
 */
package app.merchant

data class MerchantPaymentOption(
    val payableCode: String,
    val providerCode: String,
    val enabled: Boolean
)
