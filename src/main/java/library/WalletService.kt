package library

import payment.CancelHandle
import wallet.Credentials
import wallet.Wallet

/**
 * The customer's wallet, loaded with the customer's credentials.
 */
interface WalletService {
    /**
     * Reports whether getWallet has a wallet to return.
     */
    fun isLoaded(): Boolean
    fun getWallet(): Wallet
    fun fetchWallet(credential: Credentials, handler: (Wallet?, Throwable?) -> Unit): CancelHandle
}
