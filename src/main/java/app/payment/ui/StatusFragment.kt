/*
 * Draws an overlay showing either a progress message or a failure with retry and close buttons.
 * setContent may be called before or after the view exists: it stores the content and renders now
 * if there is a view, otherwise onViewCreated renders it. Retry dispatches the failure's action to
 * the SDK's current store, and close runs the function the caller supplied.
 */
package app.payment.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.payment.R
import app.payment.state.PaymentAction
import com.interswitchng.iswmobilesdk.IswMobileSdk

/**
 * The overlay over the sheet's content: a message while work runs, or a failure with its close
 * and retry.
 */
class StatusFragment : Fragment() {

    sealed class Content {
        data class Message(val message: String) : Content()
        data class Failure(val message: String, val close: () -> Unit, val retryAction: PaymentAction) : Content()
    }

    /**
     * This stays null until setContent is called. While it is null, render returns early and
     * leaves the layout's defaults.
     */
    private var content: Content? = null

    fun setContent(content: Content) {
        this.content = content
        view?.let { render(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_status, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = render(view)

    private fun render(view: View) {
        val content = content ?: return
        val failure = content as? Content.Failure
        view.findViewById<TextView>(R.id.statusMessage).text = when (content) {
            is Content.Message -> content.message
            is Content.Failure -> content.message
        }
        // A message shows the spinner and hides both buttons; a failure does the reverse.
        view.findViewById<View>(R.id.statusProgress).visibility = if (failure == null) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.statusRetry).apply {
            visibility = if (failure == null) View.GONE else View.VISIBLE
            // The button is visible only for a failure, so a click comes with failure set. The
            // listener is bound again on each render, so it always uses the latest content.
            setOnClickListener { IswMobileSdk.instance.config.stateManager.dispatch(failure!!.retryAction) }
        }
        view.findViewById<View>(R.id.statusClose).apply {
            visibility = if (failure == null) View.GONE else View.VISIBLE
            setOnClickListener { failure!!.close() }
        }
    }
}
