package library

import app.payment3.Card
import app.payment3.CardLookupResult
import app.payment3.CardResult
import app.payment3.CardinalInfo
import app.payment3.DeviceInfo
import app.payment3.Payment
import payment.CancelHandle

/**
 * Card payments: initiation, OTP, 3-D Secure and card lookup. Each call answers its handler once,
 * with a result or an error, unless the returned handle is cancelled first.
 */
interface CardService {
    fun initiatePayment(card: Card, payment: Payment, deviceInfo: DeviceInfo, handler: (CardResult?, Throwable?) -> Unit): CancelHandle
    fun resendOtp(paymentId: String, handler: (CardResult?, Throwable?) -> Unit): CancelHandle
    /**
     * failed reports that the earlier challenge was not met.
     */
    fun submitOtp(paymentId: String, otpCode: String, failed: Boolean, handler: (CardResult?, Throwable?) -> Unit): CancelHandle
    /**
     * The lookup answers with the raw response body.
     */
    fun lookupCardInfo(card: Card, handler: (CardLookupResult?, Throwable?) -> Unit): CancelHandle
    fun authenticateWithCardinal(paymentId: String, cardinalInfo: CardinalInfo, handler: (CardResult?, Throwable?) -> Unit): CancelHandle
    /**
     * This call takes an Int reference, not the String paymentId the others use.
     */
    fun checkCardinalStatus(txnRef: Int, handler: (CardResult?, Throwable?) -> Unit): CancelHandle
}
