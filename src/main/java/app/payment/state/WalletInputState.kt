package app.payment.state

/**
 * The wallet screen's step: the customer's credentials, then the wallet's card.
 */
enum class WalletInputState {
    /**
     * Auth comes first, and VerveWalletState starts there.
     */
    Auth, Card
}
