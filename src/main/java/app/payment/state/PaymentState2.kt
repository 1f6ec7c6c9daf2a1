package app.payment.state

import app.merchant.MerchantResponse
import app.model.PaymentResponse

/**
 * The screen the sheet shows, with its state.
 */
sealed class PaymentState2 {
    data class OptionsState(val options: MerchantResponse) : PaymentState2()
    data class CardState(val state: app.payment.state.CardState) : PaymentState2()
    data class WalletState(val state: VerveWalletState) : PaymentState2()
    data class QrCodeState(val state: app.payment.state.QrCodeState) : PaymentState2()
    data class UssdCodeState(val state: app.payment.state.UssdCodeState) : PaymentState2()
    data class OtpPaymentState(val state: OtpState) : PaymentState2()
    data class VisaState(val state: app.payment.state.VisaState) : PaymentState2()
    data class ResultState(val state: PaymentResponse) : PaymentState2()
}
