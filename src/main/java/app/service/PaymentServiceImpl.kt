package app.service

import api.IswPaymentService
import app.merchant.MerchantResponse
import library.PaymentStatusService
import payment.CancelHandle
import payment.DelayedCallback

class PaymentServiceImpl(
    private val paymentService: IswPaymentService
): PaymentStatusService {

    override fun fetchPaymentStatus(
        handler: (MerchantResponse?, Throwable?) -> Unit
    ): CancelHandle {
        // The lambda forwards result and error to the caller's handler unchanged.
        return DelayedCallback(paymentService.paymentStatus)
            .enqueue { result, error ->
                handler(result, error)
            }
    }
}
