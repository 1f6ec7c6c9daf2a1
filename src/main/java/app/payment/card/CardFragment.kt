/*
 * Collects the card number, expiry and CVV, updating the brand icon as the number is typed, and
 * checks all three fields on Continue. A valid card hides the form and shows the PIN screen in the
 * child container. That screen receives the last state given to render, with the card filled in.
 * Errors appear in one label, which an edit to any field clears.
 */
package app.payment.card

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import app.payment.R
import app.payment.state.CardState
import app.payment.state.Optional
import app.payment.ui.BaseActionFragment
import app.payment.ui.PinFragment
import app.payment3.Card
import com.interswitchng.iswmobilesdk.shared.views.edittext.CardExpiryEditText
import payment.CardBrandDetector
import app.payment.util.ErrorClearingWatcher

/**
 * The card form: number (with its brand), expiry and CVV; the card then goes to the PIN step.
 */
class CardFragment : BaseActionFragment() {

    /**
     * This is the last state passed to render. showPin copies it, so a card entered before any
     * render goes out with a default CardState.
     */
    private var state = CardState()
    /**
     * There is one PIN screen for the fragment's lifetime; each Continue puts this same instance
     * back into the container.
     */
    private val pinFragment = PinFragment()

    fun render(state: CardState) {
        this.state = state
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_card, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val number = view.findViewById<EditText>(R.id.cardNumber)
        val brand = view.findViewById<ImageView>(R.id.cardBrand)
        val error = view.findViewById<TextView>(R.id.cardError)
        number.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The brand is detected again from the whole text on every edit, so pasted or deleted
            // digits update the icon too.
            override fun afterTextChanged(s: Editable) = brand.setImageResource(CardBrandDetector.detectBrand(s.toString(), false))
        })
        for (id in listOf(R.id.cardNumber, R.id.cardExpiry, R.id.cardCvv)) {
            view.findViewById<EditText>(id).addTextChangedListener(ErrorClearingWatcher(error))
        }
        view.findViewById<View>(R.id.cardContinue).setOnClickListener {
            val pan = number.text.toString()
            val expiry = view.findViewById<CardExpiryEditText>(R.id.cardExpiry).expiry()
            val cvv = view.findViewById<EditText>(R.id.cardCvv).text.toString()
            // The checks run in order and only the first failure is shown. For example, an
            // 11-digit number with no expiry reports only the card number. Lengths are of the text
            // as typed.
            val message = when {
                pan.length !in 12..19 -> "Please enter a valid card number"
                expiry == null -> "Please enter a valid expiry date"
                cvv.length != 3 -> "Please enter a valid CVV"
                else -> null
            }
            if (message != null) {
                error.text = message
                error.visibility = View.VISIBLE
            } else {
                // expiry is non-null here, since message is null only after the expiry check
                // passed. Card takes the pair's second part (the year) before its first (the
                // month).
                showPin(Card(pan, expiry!!.second, expiry.first, cvv))
            }
        }
    }

    private fun showPin(card: Card) {
        view?.findViewById<View>(R.id.cardForm)?.visibility = View.GONE
        // commitNow attaches the PIN fragment before the next line hands it the state.
        childFragmentManager.beginTransaction().replace(R.id.pinContainer, pinFragment).commitNow()
        pinFragment.onCardStateChanged(state.copy(card = Optional.Value(card)))
    }
}
