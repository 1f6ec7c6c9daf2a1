/*
 * Maps the wallet credential reply to a WalletResult and dispatches it as a wallet Login command
 * through the flow's store.
 */
package app.payment.flow

import app.payment.state.PaymentAction
import app.payment.state.WalletAction
import app.payment.state.WalletResult
import app.payment.state.Command
import wallet.Wallet
import retrofit2.HttpException

internal class WalletResultHandler(private val flow: WalletFlow) {

   fun handle(wallet: Wallet?, error: Throwable?) {

        val walletResult =
                when {
                    error == null && wallet != null -> WalletResult.Success(wallet)
                    // Example: HTTP 401 gives Starting, while 499, 500 or a non-HTTP error gives
                    // Cancelled. A reply with both a wallet and an error also falls through to
                    // these checks.
                    error is HttpException ->
                        if (error.code() in 400..498) {
                            WalletResult.Starting
                        } else {
                            WalletResult.Cancelled
                        }
                    else -> WalletResult.Cancelled
                }

        val action = PaymentAction.ProcessSelectedOption(
                option = Command.Login(
                        WalletAction.ProcessedCredentialResult(walletResult)
                )
        )

        flow.stateManager.dispatch(action)
    }
}
