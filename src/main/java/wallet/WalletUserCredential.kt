package wallet

/**
 * Holds a username and password; equality compares both values.
 */
data class WalletUserCredential(
    val username: String,
    val password: String
)
