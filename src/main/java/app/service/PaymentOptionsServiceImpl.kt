/*
 * Fetches the merchant's payment options through DelayedCallback and passes the result and error
 * to the handler unchanged; nothing is cached, so each call makes a new request.
 */
package app.service

import api.IswPaymentService
import app.merchant.MerchantResponse
import library.PaymentOptionsService
import payment.CancelHandle
import payment.DelayedCallback

class PaymentOptionsServiceImpl(
    private val paymentService: IswPaymentService
): PaymentOptionsService {

    override fun fetchPaymentOptions(
        handler: (MerchantResponse?, Throwable?) -> Unit
    ): CancelHandle {
        return DelayedCallback(paymentService.paymentOptions)
            .enqueue { result, error ->
                handler(result, error)
            }
    }
}
