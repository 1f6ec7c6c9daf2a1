/*
 * Starts card and wallet payments and interprets their results. Each step returns the state to
 * keep plus an optional effect to run later. processPayment marks the state as loading and returns
 * an effect. That effect stamps the current UTC time, builds the Payment and starts
 * initiatePayment, keeping the handle in task. The service's answer goes to ResponseResultHandler,
 * which dispatches it back through the store. processPaymentResult then turns that CardResult into
 * an OTP or Visa prompt, or hands it to resultWithAction for a final result.
 */
package app.payment.flow

import app.model.Customer
import app.model.PaymentChannel
import app.payment.state.CardState
import app.payment.state.Command
import app.payment.state.LoadingState
import app.payment.state.OtpAction
import app.payment.state.PaymentAction
import app.payment.state.PaymentState
import app.payment.state.VerveWalletState
import app.payment.state.VisaAction
import app.payment3.Card
import app.payment3.CardResult
import app.payment3.DeviceInfo
import app.payment3.Payment
import app.service.ServiceFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

abstract class AuthFlowBase(paymentInfo: Customer, stateManager: PaymentStateStore)
    : PaymentFlowBase(paymentInfo, stateManager) {

    @Suppress("UNCHECKED_CAST")
    fun <T : PaymentState> processPayment(state: T, card: Card, deviceInfo: DeviceInfo)
            : Pair<T, (() -> Unit)?> {

        // Any state that is not a CardState is cast to VerveWalletState, so any other state type
        // throws ClassCastException here.
        val newState = when (state) {
            is CardState -> state.copy(loading = LoadingState.IsLoading("Processing...")) as T
            else -> (state as VerveWalletState).copy(loading = LoadingState.IsLoading("Processing...")) as T
        }

        // The effect keeps the original state, not the loading copy, for ResponseResultHandler,
        // which only checks whether it is a CardState.
        val action = {
            val cardService = ServiceFactory.instance.getCardService()

            val date = java.util.Date()

            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val utcTime: String = sdf.format(date)


            val payment = Payment.fromInfo(paymentInfo, utcTime)

            task = cardService.initiatePayment(card, payment, deviceInfo, ResponseResultHandler(this, state, card)::handle)
        }

        return Pair(newState, action)
    }

    fun <T : PaymentState> processPaymentResult(state: T, response: CardResult)
            : Pair<T, (() -> Unit)?> {

        val otpFailed = response.responseCode == "T1"
        val otpSuccess = response.responseCode == "T0"
        val paymentType = if (state is CardState) PaymentChannel.CARD else PaymentChannel.WALLET

        // Only "T0" leads to a prompt. With requiresCentinelAuthorization set it goes to Visa OTP,
        // even if requiresToken is also set. requiresToken alone asks for the OTP, and neither
        // flag leaves the state as is with no effect. Every other code, such as "T1" or "00", goes
        // to resultWithAction.
        return if (!otpFailed && otpSuccess) {
            if (response.requiresCentinelAuthorization) {

                val authenticate = {

                    with(response) {
                        val centinelState = VisaAction.EnterVisaOTP(
                                channel = paymentType,
                                paymentId = paymentId,
                                cardinalInfo = cardinalInfo!!
                        )

                        val action = PaymentAction.ProcessSelectedOption(
                                Command.Visa(centinelState)
                        )
                        stateManager.dispatch(action)
                    }
                }

                Pair(state, authenticate)

            } else if (response.requiresToken) {

                val authenticate = {
                    val message = "Enter the OTP sent to this email ${response.email} or this phone number ${response.mobilePhoneNumber}"

                    with(response) {
                        val otpState = OtpAction.EnterOtp(
                                channel = paymentType,
                                paymentId = paymentId,
                                otpMessage = message,
                                canDisableOtp = false,
                                error = ""
                        )

                        val action = PaymentAction.ProcessSelectedOption(Command.OtpAction(otpState))
                        stateManager.dispatch(action)
                    }
                }

                Pair(state, authenticate)

            } else {
                Pair(state, null)
            }
        } else {
            resultWithAction(paymentType, state, response)
        }
    }

}
