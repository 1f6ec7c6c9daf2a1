package wallet

/**
 * The owner of a wallet.
 */
class WalletUser
