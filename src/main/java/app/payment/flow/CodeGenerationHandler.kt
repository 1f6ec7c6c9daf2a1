/*
 * Turns the USSD code reply into a command dispatched through the flow's store: a code is shown,
 * otherwise an error is shown.
 */
package app.payment.flow

import app.payment.state.PaymentAction
import app.payment.state.UssdAction
import app.payment.state.Command
import app.payment.state.AppError
import wallet.Bank
import app.payment.Ussd
import app.payment.UssdRequest

internal class CodeGenerationHandler(private val bank: Bank, private val request: UssdRequest,
                                    private val flow: UssdFlow) {
    fun handle(ussd: Ussd?, error: Throwable?) {

        val effect =
                if (error == null && ussd != null)
                    UssdAction.ShowUssd(ussd)
                else {
                    // The retry repeats GetUssd with the same bank and request, so the code can be
                    // asked for again without choosing a bank anew.
                    val retry = PaymentAction.ProcessSelectedOption(Command.UssdCodeAction(UssdAction.GetUssd(bank, request)))
                    UssdAction.ShowUssdError(AppError("An error occurred while generating code, please try again", retry))
                }

        flow.stateManager.dispatch(PaymentAction.ProcessSelectedOption(Command.UssdCodeAction(effect)))
    }
}
