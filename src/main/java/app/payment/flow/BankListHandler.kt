/*
 * Turns the bank-list reply into a USSD command. A list, even an empty one, is shown. An error or
 * a null list shows a message whose retry asks for the issuers again.
 */
package app.payment.flow

import app.payment.state.Command
import app.payment.state.PaymentAction
import app.payment.state.UssdAction
import app.payment.state.AppError
import wallet.Bank

internal class BankListHandler(private val flow: UssdFlow) {

    fun handle(banks: List<Bank>?, error: Throwable?) {

        // A reply carrying both a list and an error counts as a failure.
        val effect =
                if (error == null && banks != null)
                    UssdAction.ShowBanks(banks)
                else {
                    val retry = PaymentAction.ProcessSelectedOption(Command.UssdCodeAction(UssdAction.RetrieveIssuers))
                    UssdAction.ShowUssdError(AppError("Unable to retrieve banks, please try again", retry))
                }

        val action = PaymentAction.ProcessSelectedOption(Command.UssdCodeAction(effect))
        flow.stateManager.dispatch(action)
    }
}
