package library

import app.payment.ConfirmRequest
import app.payment.QrCode
import app.payment.Ussd
import app.payment.UssdPollResult
import app.payment.UssdRequest
import payment.CancelHandle
import wallet.Bank

/**
 * Bank transfers by USSD code and payments by QR code, with the banks and the last QR code kept.
 */
interface UssdQrService {
    fun hasBanks(): Boolean
    fun getBanks(): List<Bank>
    fun hasQrResult(): Boolean
    fun getQrResult(): QrCode
    fun fetchBanks(handler: (List<Bank>?, Throwable?) -> Unit): CancelHandle
    fun generateQrCode(request: UssdRequest, handler: (QrCode?, Throwable?) -> Unit): CancelHandle
    fun requestBankTransfer(bank: Bank, request: UssdRequest, handler: (Ussd?, Throwable?) -> Unit): CancelHandle
    /**
     * Status checks answer with a poll result alone, with no Throwable, unlike the other calls.
     */
    fun checkPaymentStatus(request: ConfirmRequest, handler: (UssdPollResult) -> Unit): CancelHandle
}
