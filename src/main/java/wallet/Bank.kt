/*
 * Value pairing a bank's name with its code, compared by both.
 */
package wallet

data class Bank(
    val name: String,
    val code: String
)
