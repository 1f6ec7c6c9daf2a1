/*
 * Bundles a merchant with its mutable list of payment options.
 */
package app.merchant

data class MerchantResponse(
    val merchant: Merchant,
    val paymentOptions: MutableList<MerchantPaymentOption>
)
