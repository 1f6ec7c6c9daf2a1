/*
 * USSD, QR and bank-transfer payment client over the shared payment API. It keeps the last
 * successful bank list and QR code so later reads through getBanks and getQrResult work; both
 * throw unless hasBanks or hasQrResult is true. USSD confirmation responses are mapped onto
 * UssdPollResult states.
 */
package app.service

import api.IswPaymentService
import app.payment.ConfirmRequest
import app.payment.QrCode
import app.payment.Ussd
import app.payment.UssdPollResult
import app.payment.UssdRequest
import library.UssdQrService
import payment.CancelHandle
import payment.DelayedCallback
import payment.TagHolder
import wallet.Bank

class UssdQrServiceImpl(
    private val service: IswPaymentService
): UssdQrService {

    private val logger = TagHolder(UssdQrService::class.java.simpleName)
    private var qrResult: QrCode? = null
    override fun getQrResult(): QrCode {
        return qrResult!!
    }

    private var banks: MutableList<Bank>? = null
    override fun hasBanks(): Boolean = banks != null

    override fun hasQrResult(): Boolean = qrResult != null

    override fun fetchBanks(
        handler: (List<Bank>?, Throwable?) -> Unit
    ): CancelHandle {
        // Only a non-null result replaces the stored list; an error keeps any earlier list, and
        // each successful fetch gets its own placeholder because the list is new.
        return DelayedCallback(service.banks)
            .enqueue { result, error ->
                if(result != null) {
                    // the placeholder entry is added to the same list the handler receives
                    banks = result
                    val blank = Bank(
                        name = "Select a Bank",
                        code = ""
                    )
                    banks!!.add(0, blank)
                }
                handler(result, error)
            }
    }
    override fun getBanks(): List<Bank> {
        return banks!!
    }

    override fun generateQrCode(
        request: UssdRequest,
        handler: (QrCode?, Throwable?) -> Unit
    ): CancelHandle {
        return DelayedCallback(service.generateQrCode(request))
            .enqueue { result, error ->
                if(result != null) {
                    // Stored only on success, so a failed request leaves the previous QR code
                    // readable.
                    qrResult = result
                    logger.d("Ref: ${result.transactionReference}")
                }
                handler(result, error)
            }
    }

    override fun checkPaymentStatus(
        request: ConfirmRequest,
        handler: (UssdPollResult) -> Unit
    ): CancelHandle {
        return DelayedCallback(
            service.confirmUssd(
                request.amount,
                request.merchantCode,
                request.transactionReference
            )
        ).enqueue { response, e ->
            val msg = e?.message
            // isFailed is checked before isSuccess and isPending, so it wins when more than one
            // holds, and a response matching none of them is also an Error. A null response
            // carries the exception's message into Error; Pending keeps the original request along
            // with the response.
            val result = when {
                response == null || response.isFailed() -> UssdPollResult.Error(response, msg)
                response.isSuccess() -> UssdPollResult.Complete(response)
                response.isPending() -> UssdPollResult.Pending(request, response)
                else -> UssdPollResult.Error(response, msg)
            }

            handler(result)
        }
    }

    override fun requestBankTransfer(
        bank: Bank,
        request: UssdRequest,
        handler: (Ussd?, Throwable?) -> Unit
    ): CancelHandle {
        return DelayedCallback(
            service.bankTransfer(request)
        ).enqueue(handler)
    }
}
