package wallet

data class Wallet(
    val paymentMethods: List<Any>
) {
    /**
     * Always null, so toString always prints user=null.
     */
    val user: WalletUser?
        get() = null

    override fun toString(): String = "Wallet(user=$user, paymentMethods=$paymentMethods)"
}
