package app.payment.ui

import androidx.appcompat.app.AlertDialog
import app.payment.ConfirmRequest
import app.payment.state.Command
import app.payment.state.PaymentAction
import com.interswitchng.iswmobilesdk.IswMobileSdk

/**
 * A screen whose payment is made outside the app (QR code, USSD) and then confirmed.
 */
abstract class BasePaymentFragment : BaseActionFragment() {

    /**
     * The command that confirms this screen's payment by polling its status.
     */
    protected abstract fun confirmation(request: ConfirmRequest): Command

    fun showToast(message: String) = showError(message)

    /**
     * The dialog has one OK button, which only dismisses it.
     */
    fun showDialog(title: String, message: String) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Starts confirming the payment; stopping is left to the state, which ends polling itself.
     */
    fun setPolling(polling: Boolean) {
        if (!polling) return
        // The request is built fresh on each call from the current customer and config.
        val request = ConfirmRequest(paymentInfo.amountCents, IswMobileSdk.instance.config.code, paymentInfo.reference)
        store().dispatch(PaymentAction.ProcessSelectedOption(confirmation(request)))
    }
}
