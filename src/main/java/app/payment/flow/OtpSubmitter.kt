package app.payment.flow

import app.service.ServiceFactory
import app.payment.state.OtpState

internal class OtpSubmitter(
        private val flow: OtpPaymentFlow,
        private val request: OtpState,
        private val reference: String,
        private val retry: Boolean
) : () -> Unit {

    override fun invoke() {

        // The OTP code travels as `reference`. `retry` carries ProcessOtp's disableOtp and goes
        // out as `failed`. The payment id is sent as text.
        val cardService = ServiceFactory.instance.getCardService()

        // The handle is kept in flow.task so the call can be cancelled; every outcome is reported
        // through OtpResultHandler.
        flow.task = cardService.submitOtp(
                request.paymentId.toString(),
                otpCode = reference,
                failed = retry,
                handler = OtpResultHandler(flow)::handle
        )
    }
}
