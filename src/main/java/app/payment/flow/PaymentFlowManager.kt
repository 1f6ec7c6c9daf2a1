package app.payment.flow

import app.model.Customer
import app.service.ServiceFactory

class PaymentFlowManager(val paymentInfo: Customer) {

    /**
     * Lazy delegates read stateManager only on first access, after it is initialized despite being
     * declared later.
     */
    private val cardFlow by lazy { CardPaymentFlow2(paymentInfo, stateManager) }

    private val transferFlow by lazy { VisaAuthFlow(paymentInfo, stateManager) }

    private val otpFlow by lazy { OtpPaymentFlow(paymentInfo, stateManager) }

    private val bankFlow by lazy { CardPaymentFlow(paymentInfo, stateManager) }

    private val pinFlow by lazy { CardAuthFlow(paymentInfo, stateManager) }

    private val qrFlow by lazy { QrCodeFlow(paymentInfo, stateManager) }

    private val stateManager = PaymentStateStore(paymentInfo, StateObserverImpl(this))

    var cancelHandle : CancelHandle? = null

    init {
        // The customer reference is set as the service access token when the manager is built.
        ServiceFactory.instance.setAccessToken(paymentInfo.reference)
    }

}
