/*
 * paymentId starts empty and, being a var, can be set later.
 */
package app.payment3

class PaymentAuthRequest(
    private val payment: Payment,
    val authData: String,
    val deviceInformation: DeviceInfo,
    val reference: String?,
var paymentId: String = ""
)
