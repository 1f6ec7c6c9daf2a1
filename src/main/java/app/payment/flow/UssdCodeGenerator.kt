/*
 * Requests a bank-transfer USSD code for the chosen bank. The returned task is stored on the flow,
 * and the outcome goes to a CodeGenerationHandler built with the same bank and request.
 */
package app.payment.flow

import library.UssdQrService
import wallet.Bank
import app.payment.UssdRequest

internal class UssdCodeGenerator(
    private val flow: UssdFlow,
    private val gateway: UssdQrService,
    private val options: Bank,
    private val request: UssdRequest
) : () -> Unit {
    override fun invoke() {
        // make a request for ussd string
        flow.task = gateway.requestBankTransfer(options, request, CodeGenerationHandler(options, request, flow)::handle)
    }

}
