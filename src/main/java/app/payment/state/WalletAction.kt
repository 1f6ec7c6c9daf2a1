/*
 * Sealed wallet-flow actions; each processing request pairs with a result action carrying its
 * outcome.
 */
package app.payment.state

import app.payment3.Card
import app.payment3.CardResult
import wallet.Credentials
import app.payment3.DeviceInfo

sealed class WalletAction {
    object Reset : WalletAction()
    data class ProcessCredentials(
        val credentials: Credentials
    ) : WalletAction()

    data class ProcessedCredentialResult(val result: WalletResult) : WalletAction()
    /**
     * Fields are var, so card and device info stay reassignable after creation.
     */
    data class ProcessPayment(var card: Card, var deviceInfo: DeviceInfo) : WalletAction()
    data class ProcessedPaymentResult(val card: Card, val result: CardResult) : WalletAction()
    /**
     * Error defaults to an empty string.
     */
    data class EnterCredentials(val error: String = "") : WalletAction()

}
