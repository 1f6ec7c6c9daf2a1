package app.payment.flow

import app.payment.state.Command
import app.payment.state.PaymentAction
import app.payment.state.UssdAction

/**
 * Retry effect for the USSD flow that dispatches the issuer request again.
 */
internal class UssdBanksLoader(private val flow: UssdFlow) : () -> Unit {

    override fun invoke() {

        // Asks for the banks again; the reducer shows them loading.
        val action = PaymentAction.ProcessSelectedOption(Command.UssdCodeAction(UssdAction.RetrieveIssuers))

        flow.stateManager.dispatch(action)
    }
}
