package app.payment.flow

import app.payment.state.Command
import app.payment.state.EnterCredentials
import app.payment.state.PaymentAction

/**
 * Returns to credential entry with an empty value after a login failure.
 */
internal class EmptyFailureDispatcher(private val flow: LoginFlow) : () -> Unit {
    override fun invoke() {
        flow.stateManager.dispatch(PaymentAction.ExecuteCommand(Command.Login(EnterCredentials(""))))
    }
}
