/*
 * Card payment client that turns each card operation into a call on the injected payment API and
 * returns the CancelHandle from DelayedCallback.enqueue, which receives the caller's handler.
 * initiatePayment must run first: it encrypts the card, builds the payment request and keeps it as
 * the session. resendOtp, submitOtp and authenticateWithCardinal reuse that request's auth data,
 * device information and reference. The two Cardinal methods pick a full endpoint URL from the SDK
 * environment rather than relying on the service's base URL.
 */
package app.service

import api.IswCardPaymentService
import app.model.Environment2
import app.payment3.AuthenticationChallenge
import app.payment3.Card
import app.payment3.CardLookupResult
import app.payment3.CardResult
import app.payment3.CardinalInfo
import app.payment3.DeviceInfo
import app.payment3.Payment
import app.payment3.PaymentAuth
import app.payment3.PaymentAuthRequest
import app.payment3.TwoFactorAuthRequest
import app.payment3.VisaRequest
import com.interswitchng.iswmobilesdk.IswMobileSdk
import library.CardService
import payment.CancelHandle
import payment.DelayedCallback
import payment.RsaCardEncryptor

class CardServiceImpl(
    private val paymentService: IswCardPaymentService
): CardService {

    /**
     * Set by initiatePayment. resendOtp, authenticateWithCardinal and submitOtp read it and
     * throw if no payment has been initiated on this instance.
     */
    private var session: PaymentAuthRequest? = null

    override fun checkCardinalStatus(
        txnRef: Int,
        handler: (CardResult?, Throwable?) -> Unit
    ): CancelHandle {
        // TEST and SANDBOX map to their own hosts; every other environment value falls to the last
        // branch.
        val url = when (IswMobileSdk.instance.config.env) {
            Environment2.TEST -> "https://qa.payments.example/collections/api/v1/payments/cardinalCallBackStatus"
            Environment2.SANDBOX -> "https://sandbox.payments.example/collections/api/v1/payments/cardinalCallBackStatus"
            else -> "https://webpay.payments.example/collections/api/v1/payments/cardinalCallBackStatus"
        }

        return DelayedCallback(paymentService.cardinalCallbackStatus(url, txnRef))
            .enqueue(handler)
    }

    override fun resendOtp(
        paymentId: String,
        handler: (CardResult?, Throwable?) -> Unit
    ): CancelHandle {

        // Resending submits the whole stored request again with the new payment id. The session
        // object itself is modified, so later calls also carry this id.
        session!!.paymentId = paymentId
        val call = paymentService.submitPayment(session!!)
        return DelayedCallback(call).enqueue(handler)
    }

    override fun authenticateWithCardinal(
        paymentId: String,
        cardinalInfo: CardinalInfo,
        handler: (CardResult?, Throwable?) -> Unit
    ): CancelHandle {

        val url = when (IswMobileSdk.instance.config.env) {
            Environment2.TEST -> "https://qa.payments.example/collections/api/v1/pay/authenticateCardinal"
            Environment2.SANDBOX -> "https://sandbox.payments.example/collections/api/v1/pay/authenticateCardinal"
            else -> "https://webpay.payments.example/collections/api/v1/pay/authenticateCardinal"
        }

        // Auth data and device information come from the request built in initiatePayment; a null
        // session makes the !! throw before any network call is made.
        val authData = session!!.authData
        val deviceInformation = session!!.deviceInformation
        val request = VisaRequest(
            paymentId,
            authData,
            deviceInformation,
            cardinalInfo
        )

        val call = paymentService.authenticateCardinal(url, request)
        return DelayedCallback(call).enqueue(handler)
    }

    override fun lookupCardInfo(
        card: Card,
        handler: (CardLookupResult?, Throwable?) -> Unit
    ): CancelHandle {
        // The card is encrypted by RsaCardEncryptor into the auth payload; no session is read or
        // stored here, so a lookup may run before initiatePayment.
        val pwd = RsaCardEncryptor.encrypt(card) ?: ""
        val auth = PaymentAuth(pwd)
        val call = paymentService.lookupCard(auth)

        return DelayedCallback(call).enqueue(handler)
    }

    override fun submitOtp(
        paymentId: String,
        otpCode: String,
        failed: Boolean,
        handler: (CardResult?, Throwable?) -> Unit
    ): CancelHandle {
        val authChallenge = AuthenticationChallenge(failed)
        val authData = session!!.authData
        val deviceInformation = session!!.deviceInformation
        val reference = session!!.reference
        val request = TwoFactorAuthRequest(
            paymentId,
            authData,
            deviceInformation,
            otpCode,
            reference,
            authChallenge
        )

        val call = paymentService.submitOtp(request)
        return DelayedCallback(call).enqueue(handler)
    }

    override fun initiatePayment(
        card: Card,
        payment: Payment,
        deviceInfo: DeviceInfo,
        handler: (CardResult?, Throwable?) -> Unit
    ): CancelHandle {

        val pwd = RsaCardEncryptor.encrypt(card) ?: ""
        val ppid = card.cardAlias
        val pr = PaymentAuthRequest(
            payment,
            pwd,
            deviceInfo,
            ppid
        )

        // Stored before the call is sent, so the session exists even if this submission fails, and
        // a second initiatePayment replaces it.
        session = pr

        val call = paymentService.submitPayment(pr)
        return DelayedCallback(call).enqueue(handler)
    }

}
