package app.payment.flow

import app.payment.gateway.PaymentGateway
import wallet.Bank
import app.payment.UssdRequest

/**
 * Effect that asks the gateway for a USSD code and keeps the call on the flow.
 */
internal class CardPaymentStarter(
    private val flow: CardPaymentFlow,
    private val gateway: PaymentGateway,
    private val options: Bank,
    private val request: UssdRequest
) : () -> Unit {
    override fun invoke() {
        // make a request for ussd string
        flow.call = gateway.requestUssdCode(options, request, CardAuthHandler(options, request, flow))
    }

}
