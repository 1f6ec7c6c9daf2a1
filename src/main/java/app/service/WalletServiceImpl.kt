/*
 * Wallet client that loads a wallet with the given credentials and keeps the last one returned;
 * getWallet throws until a fetch has succeeded, so callers check isLoaded first.
 */
package app.service

import api.IswPaymentService
import library.WalletService
import payment.CancelHandle
import payment.DelayedCallback
import wallet.Credentials
import wallet.Wallet

class WalletServiceImpl(
    private val service: IswPaymentService
) : WalletService {

    private var wallet: Wallet? = null
    private var loaded: Boolean = false

    override fun getWallet(): Wallet {
        return wallet!!
    }

    override fun isLoaded(): Boolean = loaded

    override fun fetchWallet(
        credential: Credentials,
        handler: (Wallet?, Throwable?) -> Unit
    ): CancelHandle {

        val call = service.loadWallet(credential)
        return DelayedCallback(call)
            .enqueue { w, e ->
                if (w != null) {
                    wallet = w
                    // loaded is never reset, so after a later failed fetch the previous wallet
                    // stays and isLoaded still reports true.
                    loaded = true
                }
                handler(w, e)
            }
    }
}
