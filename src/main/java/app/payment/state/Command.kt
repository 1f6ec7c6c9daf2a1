package app.payment.state

/**
 * A selected payment option's action, tagged with the option it drives.
 */
sealed class Command {
    /**
     * Each case carries one payment option's action type; the wallet's actions travel as Login.
     */
    data class CardAction(val action: app.payment.state.CardAction) : Command()
    data class Login(val action: WalletAction) : Command()
    data class QrCodeAction(val action: app.payment.state.QrCodeAction) : Command()
    data class UssdCodeAction(val action: UssdAction) : Command()
    data class OtpAction(val action: app.payment.state.OtpAction) : Command()
    data class Visa(val action: VisaAction) : Command()
}
