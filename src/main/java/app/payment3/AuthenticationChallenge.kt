package app.payment3

/**
 * Sent with an OTP; failed tells the API that the earlier challenge was not met.
 */
class AuthenticationChallenge(
    private val failed: Boolean
)
