/*
 * Builds a UssdRequest from the flow's payment info and the SDK's configured code. It then
 * dispatches a QR code Generate command, leaving the state manager to start the actual request.
 */
package app.payment.flow

import app.payment.UssdRequest
import app.payment.state.Command
import app.payment.state.PaymentAction
import app.payment.state.QrCodeAction
import com.interswitchng.iswmobilesdk.IswMobileSdk

internal class QrCodeLoader(private val flow: QrCodeFlow) : () -> Unit {
    override fun invoke() {
        // The amount is taken in cents, as paymentInfo holds it.
        val amount = flow.paymentInfo.amountCents
        val customerId = IswMobileSdk.instance.config.code
        val reference = flow.paymentInfo.reference
        val request = UssdRequest(amount, "0", customerId, reference)
        flow.stateManager.dispatch(PaymentAction.ProcessSelectedOption(Command.QrCodeAction(QrCodeAction.Generate(request))))
    }
}
