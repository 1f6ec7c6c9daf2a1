/*
 * Polls USSD and QR payment status and turns each poll result into state plus an optional effect.
 * schedulePoll posts pollStatus onto a worker thread started on first use. pollStatus cancels any
 * running check held in task, starts a new one and dispatches the status as a USSD or QR command,
 * depending on whether this flow is a UssdFlow. processPaymentResult maps that status to messages
 * or a final result. PollCancelListener, registered at construction, cancels pollTimer once the
 * screen leaves this flow.
 */
package app.payment.flow

import android.os.Handler
import android.os.HandlerThread
import app.model.Customer
import app.model.PaymentChannel
import app.model.PaymentResponse
import app.payment.state.AppState
import app.payment.state.PaymentAction
import app.payment.state.PaymentScreen
import app.payment.state.PaymentStatus
import app.payment.state.UssdAction
import app.payment.state.Command
import app.payment.state.QrCodeAction
import app.payment.state.QrCodeState
import app.payment.state.UssdCodeState
import app.payment.UssdPollResult
import app.payment.ConfirmRequest
import app.payment.state.Optional
import app.service.ServiceFactory
import java.util.Timer

/**
 * Shared polling for USSD and QR; commands go to USSD when this is a UssdFlow, otherwise to
 * QR.
 */
abstract class PaymentFlow(paymentInfo: Customer, stateManager: PaymentStateStore)
    : PaymentFlowBase(paymentInfo, stateManager) {

    /**
     * Only cancelled and cleared by PollCancelListener; cancelPolling stops task, not this timer.
     */
    var pollTimer: Timer? = null

    /**
     * Created lazily and started only when handler is first read, so a flow that never polls
     * creates no thread.
     */
    private val workerThread by lazy { HandlerThread("com.example.thread.worker.codemanager") }

    private val handler by lazy {
        workerThread.start()
        Handler(workerThread.looper)
    }

    /**
     * addObserver calls onStateChanged at once with the current state, so the listener runs during
     * construction. pollTimer is declared above this block, so it is already null by then.
     */
    init {
        stateManager.addObserver(PollCancelListener())
    }

    fun <T> processPaymentResult(state: T, status: UssdPollResult): Pair<T, (() -> Unit)?> {
        // Only USSD and QR states record whether the user asked for the poll; any other state
        // counts as an automatic poll.
        val wasManualPoll =
                when (state) {
                    is UssdCodeState -> state.wasManualPoll
                    is QrCodeState -> state.wasManualPoll
                    else -> false
                }

        return when (status) {
            is UssdPollResult.Pending -> {

                // An automatic poll that is still pending stays silent: no effect and the state is
                // unchanged.
                val action: (() -> Unit)? = if (wasManualPoll) {
                    {
                        val pendingMessage = "Your transaction is still pending, Please wait a few seconds and try again."
                        val action = when (this) {
                            is UssdFlow -> PaymentAction.ProcessSelectedOption(Command.UssdCodeAction(UssdAction.PollStatusMessage(pendingMessage)))
                            else -> PaymentAction.ProcessSelectedOption(Command.QrCodeAction(QrCodeAction.ShowMessage(pendingMessage)))
                        }
                        stateManager.dispatch(action)
                    }
                } else null

                Pair(state, action)
            }

            is UssdPollResult.Complete -> {

                // Always reported as successful, on this flow's channel; customer and amount come
                // from paymentInfo, not the transaction.
                val transaction = status.transaction

                // prepare response
                val result = PaymentResponse(
                        responseCode = transaction.ResponseCode,
                        responseDescription = transaction.ResponseDescription,
                        isSuccessful = true,
                        transactionReference = transaction.MerchantReference,
                        amount = paymentInfo.amountCents,
                        channel = if (this is UssdFlow) PaymentChannel.USSD else PaymentChannel.QR
                )

                val action = {
                    //update with new state
                    stateManager.dispatch(PaymentAction.ShowPaymentResult(result))
                }

                Pair(state, action)
            }

            is UssdPollResult.Error -> {

                // send error if manual poll
                // else ignore auto poll result
                val action: (() -> Unit)? = if (wasManualPoll) {
                    {
                        // The message falls back from errorMsg to the transaction's
                        // MerchantReference to a generic text. With errorMsg null and no
                        // transaction, the generic text is shown.
                        val message =
                                status.errorMsg ?: status.transaction?.MerchantReference
                                ?: "An error occurred while confirming status, please try again"

                        val action = when (this) {
                            is UssdFlow -> Command.UssdCodeAction(UssdAction.PollStatusMessage(message))
                            else -> Command.QrCodeAction(QrCodeAction.ShowMessage(message))
                        }

                        stateManager.dispatch(PaymentAction.ProcessSelectedOption(action))
                    }
                } else null

                Pair(state, action)
            }
        }
    }

    /**
     * Cancels the status check held in task and forgets it; pollTimer is left untouched.
     */
    fun cancelPolling() {
        task?.cancel()
        task = null
    }

    companion object {
        /**
         * Takes the flow explicitly. The earlier handle is cancelled before the new request is
         * stored, so a later poll replaces a running one rather than adding to it.
         */
        fun pollStatus(flow: PaymentFlow, request: ConfirmRequest) {
            val ussdQrService = ServiceFactory.instance.getUssdQrService()

            flow.task?.cancel()
            flow.task = ussdQrService.checkPaymentStatus(request) { status ->
                val command = if (flow is UssdFlow) Command.UssdCodeAction(UssdAction.UssdStatusResult(status)) else Command.QrCodeAction(QrCodeAction.ProcessedPaymentResult(status))

                flow.stateManager.dispatch(PaymentAction.ProcessSelectedOption(command))
            }
        }
    }

    fun schedulePoll(request: ConfirmRequest) {
        // pollStatus runs on the worker thread, not on the caller's thread.
        handler.post { pollStatus(this, request) }
    }

    // stops the poll timer once the selected option no longer belongs to this flow
    inner class PollCancelListener : StateObserver {

        /**
         * Always active, so the store notifies it on every state change.
         */
        override fun isActive(): Boolean {
            return true
        }

        override fun onStateChanged(newState: AppState) {
            val flow = this@PaymentFlow
            val option = newState.currentView
            // Example: a QrCodeFlow seeing the USSD screen while the payment is ONGOING gets false
            // and cancels its timer; the same screen on a UssdFlow keeps it.
            val isCurrentOption =
                    if (option is Optional.Value && newState.paymentState == PaymentStatus.ONGOING) {
                        // USSD belongs to UssdFlow and QR to QrCodeFlow; any other option,
                        // or none, or the payment's end, means leaving this flow.
                        when (option.value) {
                            is PaymentScreen.UssdCodeState -> flow is UssdFlow
                            is PaymentScreen.QrCodeState -> flow is QrCodeFlow
                            else -> false
                        }
                    } else false

            if (!isCurrentOption) {
                flow.pollTimer?.cancel()
                pollTimer = null
            }
        }
    }
}
