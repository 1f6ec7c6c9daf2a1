/*
 * Two-factor request fields. reference and authenticationChallenge are private vars with no
 * setters, so they can't change after construction.
 */
package app.payment3

class TwoFactorAuthRequest(
    private val paymentId: String,
    private val authData: String,
    private val deviceInformation: DeviceInfo,
    private val twoFactorAuthenticationCode: String,
    private var reference: String?,
    private var authenticationChallenge: AuthenticationChallenge?
)
