/*
 * Lets the customer pay by USSD: pick a bank, dial the code shown, then confirm. Choosing a bank
 * dispatches GetUssd with a request built from the customer. The store's later states come back
 * through render, which refreshes the bank list, code, confirm button, loader and any poll
 * message. Confirm goes through setPolling, which dispatches this class's confirmation command.
 */
package app.qr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import app.payment.ConfirmRequest
import app.payment.R
import app.payment.UssdRequest
import app.payment.state.Command
import app.payment.state.LoadingState
import app.payment.state.Optional
import app.payment.state.PaymentAction
import app.payment.state.UssdCodeState
import app.payment.state.UssdAction
import app.payment.ui.BasePaymentFragment
import app.ui2.ItemArrayAdapter
import com.interswitchng.iswmobilesdk.IswMobileSdk

/**
 * Paying by USSD: the customer picks a bank, dials the code shown, then confirms.
 */
class UssdCodeFragment : BasePaymentFragment(), AdapterView.OnItemSelectedListener {

    private var state = UssdCodeState()
    /**
     * This holds the bank list last put into the spinner, compared by identity. The adapter is
     * rebuilt only when a state carries a new list, so other renders keep the current selection.
     */
    private var shownBanks: Any? = null

    fun render(state: UssdCodeState) {
        this.state = state
        // The state is kept even when there is no view yet; onViewCreated renders it later.
        val view = view ?: return
        val banks = state.banks
        val spinner = view.findViewById<Spinner>(R.id.bankSpinner)
        if (banks is Optional.Value && shownBanks !== banks.value) {
            shownBanks = banks.value
            spinner.adapter = ItemArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, android.R.id.text1, banks.value)
        }
        val ussd = state.ussd
        view.findViewById<TextView>(R.id.ussdCode).text = if (ussd is Optional.Value) ussd.value.bankShortCode else ""
        view.findViewById<View>(R.id.ussdConfirm).visibility = if (ussd is Optional.Value) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.ussdLoader).visibility =
            if (state.polling || state.codeLoading is LoadingState.IsLoading) View.VISIBLE else View.INVISIBLE
        val message = state.pollMessage
        // A dialog opens on every render whose state holds a poll message, so rendering the same
        // message twice shows two dialogs.
        if (message is Optional.Value) showDialog("Hello, " + paymentInfo.customerName, message.value)
    }

    /**
     * In this class, confirmation is reached only from the confirm button, which is why
     * isUserTriggered is true.
     */
    override fun confirmation(request: ConfirmRequest) = Command.UssdCodeAction(UssdAction.PollUssdStatus(request, true))

    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        // the first entry is "Select a Bank"
        if (position == 0) return
        val bank = (parent.adapter as ItemArrayAdapter).getItem(position)
        // The request uses the amount in minor units, the config's currency code, the customer's
        // reference and the chosen bank's code.
        val request = UssdRequest(paymentInfo.amountCents, "0", IswMobileSdk.instance.config.currencyCode, paymentInfo.reference, bank.code)
        store().dispatch(PaymentAction.ProcessSelectedOption(Command.UssdCodeAction(UssdAction.GetUssd(bank, request))))
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_ussd, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Spinner>(R.id.bankSpinner).onItemSelectedListener = this
        view.findViewById<View>(R.id.ussdConfirm).setOnClickListener { setPolling(true) }
        render(state)
    }
}
