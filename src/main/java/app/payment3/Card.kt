/*
 * Holds one payment card's number, expiry and optional CVV, alias and securityCode. Equality and
 * hashing use only the number and expiry, so cards that differ just in CVV, alias or securityCode
 * compare equal.
 */
package app.payment3

class Card @JvmOverloads constructor(
    val cardPan: String,
    val cardExpiryYear: String,
    val cardExpiryMonth: String,
    var cardCvv: String = ""
) {
    var cardAlias: String? = null

    var securityCode = "ffff"

    /**
     * This checks the same three fields that hashCode folds with factor 31, so equal cards always
     * share a hash.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Card) return false

        if (cardPan != other.cardPan) return false
        if (cardExpiryYear != other.cardExpiryYear) return false
        if (cardExpiryMonth != other.cardExpiryMonth) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cardPan.hashCode()
        result = 31 * result + cardExpiryYear.hashCode()
        result = 31 * result + cardExpiryMonth.hashCode()
        return result
    }

    /**
     * The output begins with "IswCard" and leaves out the CVV, alias and securityCode.
     */
    override fun toString(): String {
        return ("IswCard(cardPan=" + cardPan + ", cardExpiryYear=" + cardExpiryYear + ", cardExpiryMonth=" + cardExpiryMonth
                + ')')
    }
}
