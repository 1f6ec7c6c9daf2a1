package wallet

data class Wallet(
    val paymentMethods: List<Any>
) {
    /**
     * Always null, so toString always prints user=null.
     */
    val user: WalletUser?
        get() = null

    /**
     * Whether the wallet's default card is offered first.
     */
    val showDefaultCard: Boolean = false

    override fun toString(): String = "Wallet(user=$user, paymentMethods=$paymentMethods)"
}
