package app.payment.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import app.payment.card.CardFragment
import app.payment3.Card
import app.payment.res.Ids
import app.payment.res.Layouts
import app.payment.state.*
import payment.DeviceInfo
import app.payment.util.ErrorClearingWatcher

/**
 * A fragment that collects the pin of the customer's card
 * to complete a payment
 */
internal class PinFragment : Fragment(), View.OnClickListener {

    private lateinit var pinEditText: EditText
    private lateinit var errorLabel: TextView
    /**
     * Set only by onCardStateChanged; submitting before a card was stored throws on this lateinit.
     */
    private lateinit var card: Card

    /**
     * stores the card of the given state,
     * or shows a message if no card is available
     */
    fun onCardStateChanged(state: CardState) {
        val card = state.card
        if (card is Optional.Value) {
            this.card = card.value
        } else {
            // Any earlier card is left in place, so a later submit uses that card or fails if none
            // was stored.
            Toast.makeText(requireContext(), "No card available", Toast.LENGTH_LONG).show()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // extract views from layout
        pinEditText = view.findViewById(Ids.pinInputEditText)
        errorLabel = view.findViewById(Ids.errorLabel)

        // clear pin error when user begins editing input
        pinEditText.addTextChangedListener(ErrorClearingWatcher(errorLabel))

        // extract views from layout
        val cancelButton = view.findViewById<CardView>(Ids.cancelBtn)
        val requestOtpButton = view.findViewById<CardView>(Ids.submitPin)

        // add click listeners
        cancelButton.setOnClickListener(this)
        requestOtpButton.setOnClickListener(this)
    }

    /**
     * respond to user interactions with ui views
     */
    override fun onClick(view: View) {
        // Disabled to prevent repeat taps while a payment is processing; re-enabled only if the
        // pin is invalid.
        view.isEnabled = false
        view.isClickable = false

        // notify parent that we want to process payment
        when (view.id) {
            Ids.submitPin -> {
                // get text from pin input
                val cvv = pinEditText.text.toString().trim()

                // Pins of 4 to 6 characters are accepted, e.g. "1234" passes and "123" fails.
                val isLengthValid = cvv.length in 4..6

                // validate user input and show error message,
                // if invalid entry
                if (!isLengthValid) {
                    errorLabel.text = "Please enter a valid pin"
                    errorLabel.visibility = View.VISIBLE

                    view.isEnabled = true
                    view.isClickable = true
                } else {
                    card.securityCode = cvv

                    // get device info
                    val info = DeviceInfo.createRequestInfo(requireContext())

                    val action = Command.CardAction(CardAction.ProcessPayment(card, info))

                    // let parent continue processing the payment
                    (parentFragment as CardFragment).state().dispatch(
                            PaymentAction.ProcessSelectedOption(action))
                }
            }
            Ids.cancelBtn -> {
                // back from pin view
                (parentFragment as CardFragment).goBackToFirstPage()
            }
        }
    }

    /**
     * create pin view
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(Layouts.pinFragment, parent, false)
    }

    companion object
}
