/*
 * Declares one call that fetches the merchant's payment options and returns a handle to cancel it.
 */
package library

import app.merchant.MerchantResponse
import payment.CancelHandle

/**
 * The merchant's payment options.
 */
interface PaymentOptionsService {
    fun fetchPaymentOptions(handler: (MerchantResponse?, Throwable?) -> Unit): CancelHandle
}
