package app.payment.flow

import app.model.Customer
import app.service.ServiceFactory
import payment.CancelHandle

class PaymentFlowManager(val paymentInfo: Customer) {

    /**
     * Lazy delegates read stateManager only on first access, after it is initialized despite being
     * declared later.
     */
    val wallet = lazy(this) { WalletFlow(paymentInfo, stateManager) }

    val visa = lazy(this) { VisaAuthFlow(paymentInfo, stateManager) }

    val otp = lazy(this) { OtpPaymentFlow(paymentInfo, stateManager) }

    val ussd = lazy(this) { UssdFlow(paymentInfo, stateManager) }

    val card = lazy(this) { CardAuthFlow(paymentInfo, stateManager) }

    val qr = lazy(this) { QrCodeFlow(paymentInfo, stateManager) }

    var job : CancelHandle? = null

    init {
        // The customer reference is set as the service access token when the manager is built.
        ServiceFactory.instance.setAccessToken(paymentInfo.reference)
    }

    val stateManager: PaymentStateStore

    init {
        // The store dispatches Start as it is built, so it comes after the job and the token. The
        // flows are made under this same lock, so the reducer waits until the store is set.
        synchronized(this) { stateManager = PaymentStateStore(paymentInfo, PaymentReducer(this)) }
    }

}
