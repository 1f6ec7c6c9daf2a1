package app.payment.flow

import app.service.UssdQrService

private class BankListRequestAction(private val flow: CardPaymentFlow, private val ussdQrService: UssdQrService) : () -> Unit {

    override fun invoke() {
        // The handle stays in flow.task so the request can be cancelled.
        flow.task = ussdQrService.getBanks(BankListHandler(flow)::handle)
    }
}
