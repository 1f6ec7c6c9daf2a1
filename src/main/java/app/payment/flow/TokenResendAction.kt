/*
 * Effect that asks the card service to resend the OTP, storing the handle in task and reporting
 * through a new ResendTokenHandler.
 */
package app.payment.flow

import app.service.ServiceFactory

internal class TokenResendAction(private val flow: OtpPaymentFlow, private val reference: String) : () -> Unit {

    override fun invoke() {
        //call processing service
        val authService = ServiceFactory.instance.getCardService()
        flow.task = authService.resendOtp(reference, handler = { response, error ->
            ResendTokenHandler(flow).handle(response, error)
        })
    }
}
