package app.payment.flow

import app.payment.state.Command
import app.payment.state.OtpAction
import app.payment.state.PaymentAction
import app.payment3.CardResult

internal class ErrorResultHandler(private val flow: OtpPaymentFlow) {

    fun handle(response: CardResult?, error: Throwable?) {

        // Dispatches an empty ResendError whatever the response or error.
        val action = PaymentAction.ProcessSelectedOption(
                Command.OtpAction(
                        OtpAction.ResendError("")
                )
        )
        flow.stateManager.dispatch(action)
    }
}
