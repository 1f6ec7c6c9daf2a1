/*
 * Handles a card lookup outcome by dispatching ProcessedPaymentResult with the original card and a
 * response derived from the error.
 */
package app.payment.flow

import app.payment3.Card
import app.payment3.DeviceInfo
import app.payment3.CardLookupResult
import app.payment.state.CardAction
import app.payment.state.Command
import app.payment.state.PaymentAction

internal class TransactionResultHandler(
    private val flow: CardAuthFlow, private val request: Card, private val callback: DeviceInfo?
) : (CardLookupResult?, Throwable?) -> Unit {
    override fun invoke(receipt: CardLookupResult?, error: Throwable?) {
        // A successful receipt is closed at once and its contents are never read.
        if (error == null && receipt != null) {
            receipt.close()
        }
        // The response depends only on error, which is null on success, so flow.toResponse decides
        // how a null error is reported.
        val response = flow.toResponse(error)
        flow.stateManager.dispatch(
            PaymentAction.ProcessSelectedOption(
                Command.CardAction(
                    CardAction.ProcessedPaymentResult(
                        request,
                        response
                    )
                )
            )
        )
    }
}
