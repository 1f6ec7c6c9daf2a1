/*
 * Sealed set of card actions; each carries the card, plus device info, a config or a result as its
 * step needs, while Reset carries nothing.
 */
package app.payment.state

import app.payment3.Card
import app.payment3.CardResult
import app.payment3.DeviceInfo

sealed class CardAction {
    data class RetrieveCardConfig(val card: Card, val deviceInfo: DeviceInfo): CardAction()
    /**
     * config is typed Any, so code that reads it must cast it.
     */
    data class ProcessCardConfig(val card: Card, val config: Any, val deviceInfo: DeviceInfo): CardAction()
    data class ProcessPayment(val card: Card, val deviceInfo: DeviceInfo): CardAction()
    data class ProcessedPaymentResult(val card: Card, val result: CardResult): CardAction()
    object Reset : CardAction()
}
