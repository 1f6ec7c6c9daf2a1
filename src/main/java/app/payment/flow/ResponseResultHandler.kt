/*
 * Reports the payment initiation outcome as a card or wallet command, with errors first turned
 * into a CardResult by toResponse.
 */
package app.payment.flow

import app.payment.state.CardAction
import app.payment.state.CardState
import app.payment.state.Command
import app.payment.state.PaymentAction
import app.payment.state.PaymentState
import app.payment.state.WalletAction
import app.payment3.Card
import app.payment3.CardResult

internal class ResponseResultHandler(private val flow: AuthFlowBase, private val state: PaymentState, private val card: Card) {

    fun handle(response: CardResult?, error: Throwable?) {
        val result =
                if (error == null && response != null) response
                else flow.toResponse(error)

        // The state captured when the payment started picks the route: CardState goes to
        // CardAction, anything else to the wallet Login command. The card travels along with the
        // result.
        val action: Command = if (state is CardState)
            Command.CardAction(CardAction.ProcessedPaymentResult(card, result))
        else
            Command.Login(WalletAction.ProcessedPaymentResult(card, result))

        flow.stateManager.dispatch(PaymentAction.ProcessSelectedOption(action))
    }
}
