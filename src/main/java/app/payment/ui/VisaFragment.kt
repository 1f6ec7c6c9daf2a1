package app.payment.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.payment.R
import app.payment.state.Command
import app.payment.state.Optional
import app.payment.state.PaymentAction
import app.payment.state.VisaAction
import app.payment.state.VisaState

/**
 * The 3-D Secure step: once shown, it starts the status check that waits for the bank to confirm.
 */
class VisaFragment : BaseActionFragment() {

    /**
     * render must be called before the view is created, or onViewCreated reads an unset lateinit
     * and throws.
     */
    private lateinit var state: VisaState

    fun render(state: VisaState) {
        this.state = state
        val error = state.errorMessage
        // Before the view exists, only the state is kept.
        view?.findViewById<TextView>(R.id.visaError)?.apply {
            text = if (error is Optional.Value) error.value else ""
            visibility = if (error is Optional.Value) View.VISIBLE else View.GONE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_visa, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        render(state)
        // the view is shown: the state stops loading, then the status check starts
        dispatch(VisaAction.ViewLoaded)
        // The status check sends the cardinalInfo of the state last rendered.
        dispatch(VisaAction.CheckVisaStatus(state.cardinalInfo))
    }

    private fun dispatch(action: VisaAction) =
        store().dispatch(PaymentAction.ProcessSelectedOption(Command.Visa(action)))
}
