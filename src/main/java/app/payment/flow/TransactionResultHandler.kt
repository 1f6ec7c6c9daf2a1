package app.payment.flow

import app.payment3.Card
import app.payment3.DeviceInfo
import app.payment.model.Receipt
import app.payment.state.CardAction
import app.payment.state.Command
import app.payment.state.PaymentAction

/**
 * Turns a card auth result into a processed payment command.
 */
internal class TransactionResultHandler(
    private val flow: CardAuthFlow, private val request: Card, private val callback: DeviceInfo?
) : (Receipt?, Throwable?) -> Unit {
    override fun invoke(receipt: Receipt?, error: Throwable?) {
        // Closes the receipt; the response is built from the error only, so success gives the
        // empty-code default result.
        if (error == null && receipt != null) {
            receipt.close()
        }
        val response = flow.toResponse(error)
        flow.stateManager.dispatch(
            PaymentAction.ExecuteCommand(
                Command.CardPayment(
                    CardAction.ProcessedPaymentResult(
                        request,
                        response
                    )
                )
            )
        )
    }
}
