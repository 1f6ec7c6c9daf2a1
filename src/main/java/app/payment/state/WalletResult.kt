/*
 * Three wallet outcomes: starting, success carrying a Wallet, or cancelled.
 */
package app.payment.state

import wallet.Wallet

sealed class WalletResult {
    object Starting : WalletResult()
    data class Success(val wallet : Wallet) : WalletResult()
    object Cancelled : WalletResult()
}
