package app.payment.flow

import app.payment3.CardResult
import app.model.PaymentChannel
import app.payment.model.PaymentDetails
import app.payment.model.PaymentInfo
import app.payment.network.ApiCall
import app.payment.state.PaymentAction
import org.json.JSONObject
import r6.i_2

/**
 * Shared state for payment flows: payment info, the state store and the latest network call.
 */
internal abstract class PaymentFlowBase(
    val paymentInfo: PaymentInfo, val stateManager: PaymentStateStore
) {
    var call: ApiCall? = null
    /**
     * Maps a failure to a CardResult; defaults are an empty code and a generic message.
     */
    fun toResponse(e: Throwable?): CardResult {
        var responseCode: String? = ""
        var responseMessage = "Unable to process transaction"
        // Only i_2 errors give a code; any other error keeps the defaults.
        if (e is i_2) {
            // The code from a() is overwritten if the body holds a responseCode.
            responseCode = "" + e.a()
            try {
                val response = e.c()
                // get response body
                val responseBody = response.d()
                if (responseBody != null) {
                    // parse response body
                    val jsonObject = JSONObject(responseBody.o())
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

    /**
     * Pairs a value with an effect that shows the result; "T1" is always shown as not approved.
     */
    fun <T> resultWithAction(
        paymentChannel: PaymentChannel,
        value: T,
        response: CardResult
    ): Pair<T, () -> Unit> {
        // For "T1" the details are built only when the effect runs.
        return if (response.responseCode == "T1") {
            val action = {
                val responseMessage: String =
                    if (response.responseMessage != null) response.responseMessage else "Error occurred while processing transaction"
                val responseCode: String =
                    if (response.responseCode != null) response.responseCode else "-1"
                val details = PaymentDetails(
                    responseCode,
                    responseMessage,
                    false,
                    paymentInfo.reference,
                    paymentInfo.amount,
                    paymentChannel
                )
                stateManager.dispatch(PaymentAction.ShowPaymentResult(details))
            }
            Pair(value, action)
        } else {
            // Only "00" counts as approved.
            val approved = response.responseCode == "00"
            val responseMessage: String =
                if (response.responseMessage != null) response.responseMessage else ""
            val responseCode: String =
                if (response.responseCode != null) response.responseCode else "-1"
            val details = PaymentDetails(
                responseCode,
                responseMessage,
                approved,
                paymentInfo.reference,
                paymentInfo.amount,
                paymentChannel
            )
            val action = {
                stateManager.dispatch(PaymentAction.ShowPaymentResult(details))
            }
            Pair(value, action)
        }
    }
}
