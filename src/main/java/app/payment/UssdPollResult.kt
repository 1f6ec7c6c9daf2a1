/*
 * Outcome of a USSD poll: pending keeps request and response, complete holds the response, and
 * error may lack both.
 */
package app.payment

sealed class UssdPollResult {
    data class Pending(
        val request: ConfirmRequest,
        val transaction: ConfirmResponse
    ) : UssdPollResult()

    data class Complete(
        val transaction: ConfirmResponse,
    ) : UssdPollResult()

    data class Error(
        val transaction: ConfirmResponse?,
        val errorMsg: String?,
    ) : UssdPollResult()
}
