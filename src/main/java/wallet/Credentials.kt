/*
 * Value holding a username and password, compared by both.
 */
package wallet

data class Credentials(
    val username: String,
    val password: String
)
