/*
 * When invoked, dispatches to the flow's state manager a selected-option action that wraps a
 * wallet Login command with EnterCredentials.
 */
package app.payment.flow

import app.payment.state.Command
import app.payment.state.WalletAction
import app.payment.state.PaymentAction

internal class WalletCardLoader(private val flow: WalletFlow) : () -> Unit {
    override fun invoke() {
        flow.stateManager.dispatch(PaymentAction.ProcessSelectedOption(Command.Login(WalletAction.EnterCredentials(""))))
    }
}
