/*
 * Names the screen the payment sheet shows and carries that screen's state, with one wrapper per
 * screen. A when over it must cover eight cases: options, card, wallet, QR, USSD, OTP, 3-D Secure
 * and result.
 */
package app.payment.state

import app.merchant.MerchantResponse
import app.model.PaymentResponse

/**
 * The screen the sheet shows, with its state.
 */
sealed class PaymentScreen {
    data class OptionsState(val options: MerchantResponse) : PaymentScreen()
    /**
     * The wrapped types share names with these nested classes, so they are written fully
     * qualified. Otherwise the name would resolve to the nested wrapper itself.
     */
    data class CardState(val state: app.payment.state.CardState) : PaymentScreen()
    data class WalletState(val state: VerveWalletState) : PaymentScreen()
    data class QrCodeState(val state: app.payment.state.QrCodeState) : PaymentScreen()
    data class UssdCodeState(val state: app.payment.state.UssdCodeState) : PaymentScreen()
    data class OtpPaymentState(val state: OtpState) : PaymentScreen()
    data class VisaState(val state: app.payment.state.VisaState) : PaymentScreen()
    data class ResultState(val state: PaymentResponse) : PaymentScreen()
}
