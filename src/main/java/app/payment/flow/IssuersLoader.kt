/*
 * When invoked, fetches the USSD bank list, passes the reply to a BankListHandler for the flow,
 * and keeps the returned task on the flow.
 */
package app.payment.flow

import library.UssdQrService

internal class IssuersLoader(private val flow: UssdFlow, private val ussdQrService: UssdQrService) : () -> Unit {

    override fun invoke() {
        flow.task = ussdQrService.fetchBanks(BankListHandler(flow)::handle)
    }
}
