package app.payment.state

import wallet.Bank
import app.payment.ConfirmRequest
import app.payment.Ussd
import app.payment.UssdPollResult
import app.payment.UssdRequest

/**
 * Actions of the USSD screen; Start and RetrieveIssuers are singletons, the rest carry the data
 * their handler needs.
 */
sealed class UssdAction {
    object Start : UssdAction()
    object RetrieveIssuers : UssdAction()
    data class ShowUssd(val ussd: Ussd) : UssdAction()
    /**
     * Errors for the code and for the bank list are separate actions, matching the state's two
     * loading fields.
     */
    data class ShowUssdError(val error: AppError) : UssdAction()
    data class ShowBanksError(val error: AppError) : UssdAction()
    /**
     * GetUssd carries the chosen bank beside the request, which holds only its code.
     */
    data class GetUssd(val bank: Bank, val paymentInfo: UssdRequest) : UssdAction()
    data class ShowBanks(val banks: List<Bank>) : UssdAction()
    data class PollStatusMessage(val msg: String) : UssdAction()
    /**
     * isUserTriggered separates a poll the user asked for from an automatic one.
     */
    data class PollUssdStatus(val confirmRequest: ConfirmRequest, val isUserTriggered: Boolean) : UssdAction()
    data class UssdStatusResult(val result: UssdPollResult) : UssdAction()
}
