package app.payment.flow

import app.payment.state.Command
import app.payment.state.PaymentAction
import app.payment.state.UssdEffect

internal class UssdBanksLoader(private val flow: CardPaymentFlow) : () -> Unit {

    override fun invoke() {

        // Dismisses the USSD view without showing any error.
        val action = PaymentAction.ProcessSelectedOption(Command.UssdCodeAction(UssdEffect.Dismiss))

        flow.stateManager.dispatch(action)
    }
}
