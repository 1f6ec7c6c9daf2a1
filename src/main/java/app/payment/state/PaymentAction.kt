/*
 * Sealed set of top-level payment actions: Start, Cancel and Dismiss carry no data, while the
 * others carry an error, merchant options, a chosen command or the final response.
 */
package app.payment.state

import app.model.PaymentResponse
import app.merchant.MerchantResponse

sealed class PaymentAction {
    object Dismiss : PaymentAction()
    object Start : PaymentAction()
    object Cancel : PaymentAction()
    data class ErrorLoadingOptions(val error: AppError) : PaymentAction()
    data class ChooseOption(val options: MerchantResponse) : PaymentAction()
    data class ProcessSelectedOption(val option: Command) : PaymentAction()
    data class ShowPaymentResult(val result: PaymentResponse) : PaymentAction()
}
