package app.payment.state

import app.payment.model.Card
import app.payment.model.CardResult
import app.payment.model.Credentials
import app.payment.model.DeviceInfo

sealed class PaymentAction2 {
    object Reset : PaymentAction2()
    data class ProcessCredentials(
        val credentials: Credentials
    ) : PaymentAction2()

    data class ProcessedCredentialResult(val result: WalletResult) : PaymentAction2()
    /**
     * card and deviceInfo are var, so this action can be changed after creation and its equality
     * and hash follow those changes.
     */
    data class ProcessPayment(var card: Card, var deviceInfo: DeviceInfo) : PaymentAction2()
    data class ProcessedPaymentResult(val card: Card, val result: CardResult) : PaymentAction2()
    /**
     * The empty default error means credentials are asked for without a message.
     */
    data class EnterCredentials(val error: String = "") : PaymentAction2()

}
