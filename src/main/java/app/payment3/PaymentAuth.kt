/*
 * Auth data with optional secondary auth data, both of them private.
 */
package app.payment3

class PaymentAuth(
    private val authData: String,
    private val secondaryAuthData: String? = null
)
