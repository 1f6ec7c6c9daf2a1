/*
 * Sealed set of card payment actions: view loading, processing a payment by id, status checks and
 * EnterVisaOTP carrying CardinalInfo, plus the CardResult of check and auth steps.
 */
package app.payment.state

import app.model.PaymentChannel
import app.payment3.CardResult
import app.payment3.CardinalInfo

sealed class VisaAction {
    object ViewLoaded : VisaAction()
    data class ProcessVisa(val paymentId : Int) : VisaAction()
    object ViewLoadError : VisaAction()

    data class CheckVisaStatus(val cardinalInfo: CardinalInfo) : VisaAction()
    data class EnterVisaOTP(val channel: PaymentChannel, val paymentId : Int, val cardinalInfo: CardinalInfo) : VisaAction()

    data class ProcessedVisaCheckResult(val result : CardResult) : VisaAction()
    data class ProcessedVisaAuthResult(val result : CardResult) : VisaAction()

}
