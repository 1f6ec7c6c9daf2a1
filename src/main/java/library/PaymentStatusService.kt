package library

import app.merchant.MerchantResponse
import payment.CancelHandle

/**
 * The merchant's payment options.
 */
interface PaymentStatusService {
    fun fetchPaymentStatus(handler: (MerchantResponse?, Throwable?) -> Unit): CancelHandle
}
