/*
 * Holds what every payment flow shares: the customer info, the store for dispatching actions, and
 * task, the handle of the running service call. toResponse turns a failed call into a CardResult.
 * resultWithAction turns a CardResult into a final PaymentResponse dispatched as
 * ShowPaymentResult.
 */
package app.payment.flow

import app.model.Customer
import app.model.PaymentChannel
import app.model.PaymentResponse
import app.payment.state.PaymentAction
import app.payment3.CardResult
import org.json.JSONObject
import payment.CancelHandle
import retrofit2.HttpException

abstract class PaymentFlowBase(var paymentInfo: Customer, val stateManager: PaymentStateStore) {

    var task: CancelHandle? = null

    /**
     * Example: an HttpException 500 whose body has both fields yields those values. If
     * responseDescription is missing, getString throws before the code is replaced, so the result
     * is ("500", default message). A null or non-HTTP error gives ("", "Unable to process
     * transaction").
     */
    open fun toResponse(error: Throwable?): CardResult {
        var responseCode: String? = ""
        var responseMessage = "Unable to process transaction"
        // Only HTTP errors give a code; any other error keeps the defaults.
        if (error is HttpException) {
            // The HTTP code is overwritten if the body holds a responseCode.
            responseCode = "" + error.code()
            try {
                // A missing response or unreadable body throws into the catch below, which keeps
                // the HTTP code.
                val response = error.response()!!
                // get response body
                val responseBody = response.errorBody()
                if (responseBody != null) {
                    // parse response body
                    val jsonObject = JSONObject(responseBody.string())
                    val code: String? = jsonObject.getString("responseCode")
                    val description: String? = jsonObject.getString("responseDescription")
                    if (code != null) responseCode = code
                    if (description != null) responseMessage = description
                }
            } catch (ignored: Exception) {
            }
        }
        return CardResult(
            responseCode,
            responseMessage
        )
    }

    fun <T> resultWithAction(
        paymentChannel: PaymentChannel,
        value: T,
        response: CardResult
    ): Pair<T, () -> Unit> {
        // "T1" always gives a failed result; otherwise the payment counts as approved only for
        // "00". Reference and amount come from paymentInfo, never from the response.
        return if (response.responseCode == "T1") {
            // Here the PaymentResponse is built when the effect runs, reading paymentInfo at that
            // point; the other branch builds it at once.
            val action = {
                val responseMessage: String =
                    if (response.responseDescription != null) response.responseDescription!! else "Error occurred while processing transaction"
                val responseCode: String =
                    if (response.responseCode != null) response.responseCode!! else "-1"
                val details = PaymentResponse(
                    responseCode,
                    responseMessage,
                    false,
                    paymentInfo.reference,
                    paymentInfo.amountCents,
                    paymentChannel
                )
                stateManager.dispatch(PaymentAction.ShowPaymentResult(details))
            }
            Pair(value, action)
        } else {
            val approved = response.responseCode == "00"
            val responseMessage: String =
                if (response.responseDescription != null) response.responseDescription!! else ""
            val responseCode: String =
                if (response.responseCode != null) response.responseCode!! else "-1"
            val details = PaymentResponse(
                responseCode,
                responseMessage,
                approved,
                paymentInfo.reference,
                paymentInfo.amountCents,
                paymentChannel
            )
            val action = {
                stateManager.dispatch(PaymentAction.ShowPaymentResult(details))
            }
            Pair(value, action)
        }
    }
}
