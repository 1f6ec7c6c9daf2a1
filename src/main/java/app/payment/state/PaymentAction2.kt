package app.payment.state

import app.payment3.Card
import app.payment3.CardResult
import wallet.Credentials
import app.payment3.DeviceInfo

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
