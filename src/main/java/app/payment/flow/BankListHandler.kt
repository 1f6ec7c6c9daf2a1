package app.payment.flow

import app.payment.state.Command
import app.payment.state.PaymentAction
import app.payment.state.UssdEffect
import app.payment.state.AppError
import wallet.Bank

internal class BankListHandler(private val flow: CardPaymentFlow) {

    fun handle(banks: List<Bank>?, error: Throwable?) {

        val effect =
                if (error == null && banks != null)
                    UssdEffect.ShowBanks(banks)
                else {
                    val dismiss = PaymentAction.ProcessSelectedOption(Command.UssdCodeAction(UssdEffect.Dismiss))
                    UssdEffect.ShowUssdError(AppError("Unable to retrieve banks, please try again", dismiss))
                }

        val action = PaymentAction.ProcessSelectedOption(Command.UssdCodeAction(effect))
        flow.stateManager.dispatch(action)
    }
}
