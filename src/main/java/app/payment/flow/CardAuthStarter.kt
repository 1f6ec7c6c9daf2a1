/*
 * Deferred effect that starts a card lookup and stores the returned task on the flow. The lookup's
 * outcome goes to TransactionResultHandler along with the same card and device info.
 */
package app.payment.flow

import app.service.ServiceFactory
import app.payment3.Card
import app.payment3.DeviceInfo

internal class CardAuthStarter(
    private val flow: CardAuthFlow,
    private val request: Card,
    private val callback: DeviceInfo?
) : () -> Unit {
    override fun invoke() {
        val gateway = ServiceFactory.instance.getCardService()
        flow.task =
            gateway.lookupCardInfo(request, TransactionResultHandler(flow, request, callback))
    }
}
