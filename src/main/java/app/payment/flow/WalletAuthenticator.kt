package app.payment.flow

import app.service.ServiceFactory
import wallet.Credentials

internal class WalletAuthenticator(private val flow: CardPaymentFlow2, private val credentials: Credentials) : () -> Unit {

    override fun invoke() {
        val walletService = ServiceFactory.instance.getWalletService()

        // ResultErrorHandler maps every login outcome, success or failure, into a wallet result.
        flow.task = walletService.fetchWallet(credentials, ResultErrorHandler(flow)::handle)
    }
}
