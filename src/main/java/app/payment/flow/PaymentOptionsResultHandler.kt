/*
 * Turns the payment options response into either a ChooseOption action or a load error, then
 * dispatches it through the flow's state manager.
 */
package app.payment.flow

import app.merchant.MerchantResponse
import app.payment.state.AppError
import app.payment.state.PaymentAction

internal class PaymentOptionsResultHandler(private val flow: PaymentFlowManager) :
    (MerchantResponse?, Throwable?) -> Unit {
    override fun invoke(options: MerchantResponse?, error: Throwable?) {
        // Any error, or a null response with no error, yields ErrorLoadingOptions. Its AppError
        // carries PaymentAction.Start alongside the message.
        val action = if (error == null && options != null) {
            PaymentAction.ChooseOption(options)
        } else {
            PaymentAction.ErrorLoadingOptions(
                AppError(
                    "Unable to Load Payment Options",
                    PaymentAction.Start
                )
            )
        }
        flow.stateManager.dispatch(action)
    }
}
