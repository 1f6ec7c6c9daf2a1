package app.payment.flow

import app.service.ServiceFactory
import wallet.Credentials

/**
 * Effect that starts the wallet fetch for the given credentials and keeps the call on flow.task.
 */
internal class WalletAuthenticator(private val flow: WalletFlow, private val credentials: Credentials) : () -> Unit {

    override fun invoke() {
        val walletService = ServiceFactory.instance.getWalletService()

        // WalletResultHandler maps every login outcome, success or failure, into a wallet result.
        flow.task = walletService.fetchWallet(credentials, WalletResultHandler(flow)::handle)
    }
}
