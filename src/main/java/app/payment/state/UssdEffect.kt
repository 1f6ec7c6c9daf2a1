package app.payment.state

import wallet.Bank
import app.payment.ConfirmRequest
import app.payment.Ussd
import app.payment.UssdPollResult
import app.payment.UssdRequest

/**
 * Effects of the USSD flow; Idle and Dismiss are singletons, the rest carry the data their handler
 * needs.
 */
sealed class UssdEffect {
    object Idle : UssdEffect()
    object Dismiss : UssdEffect()
    data class ShowUssd(val ussd: Ussd) : UssdEffect()
    data class ShowUssdError(val error: AppError) : UssdEffect()
    data class ShowBanksError(val error: AppError) : UssdEffect()
    data class GetUssd(val bank: Bank, val paymentInfo: UssdRequest) : UssdEffect()
    data class ShowBanks(val banks: List<Bank>) : UssdEffect()
    data class PollStatusMessage(val msg: String) : UssdEffect()
    /**
     * isUserTriggered separates a poll the user asked for from an automatic one.
     */
    data class PollUssdStatus(val confirmRequest: ConfirmRequest, val isUserTriggered: Boolean) : UssdEffect()
    data class UssdStatusResult(val result: UssdPollResult) : UssdEffect()
}
