/*
 * Shows the outcome of a payment from a PaymentResponse passed as a fragment argument. onCreate
 * reads that argument under resultKey and throws if it is missing, so the fragment must be created
 * with it. onViewCreated then chooses the heading, icon and message colour by isSuccessful. On
 * success every option button is hidden and Dismiss is dispatched at once. On failure each button
 * dispatches the action that restarts its payment option, the failed channel's own button is
 * hidden, and Retry reuses that channel's action.
 */
package app.payment.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.payment.res.Colors
import app.payment.res.Drawables
import app.payment.res.Ids
import app.payment.res.Layouts
import app.payment.res.Strings
import app.model.PaymentChannel
import app.model.PaymentResponse
import app.payment.state.*

internal class ResultFragment : BaseActionFragment() {

    private lateinit var btnCard: CardView
    private lateinit var btnWallet: CardView
    private lateinit var btnUssd: CardView
    private lateinit var btnQr: CardView
    private lateinit var btnCancel: CardView
    private lateinit var btnRetry: CardView

    // Set in onCreate, which runs before onViewCreated, so every read there sees a value.
    private lateinit var result: PaymentResponse
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // extract views from layout
        val heading = view.findViewById<TextView>(Ids.resultTitle)
        heading.text = getString(if (result.isSuccessful) Strings.paymentSuccessful else Strings.paymentFailed)

        val message = view.findViewById<TextView>(Ids.resultSubtitle)
        val icon = view.findViewById<ImageView>(Ids.resultIcon)
        icon.setImageResource(if (result.isSuccessful) Drawables.successIcon else Drawables.failureIcon)

        btnCard = view.findViewById(Ids.btnCard)
        btnWallet = view.findViewById(Ids.btnWallet)
        btnUssd = view.findViewById(Ids.btnUssd)
        btnQr = view.findViewById(Ids.btnQr)
        btnCancel = view.findViewById(Ids.btnCancel)
        btnRetry = view.findViewById(Ids.btnRetry)

        // All six buttons; this list is used only on the success path, to hide every option.
        val viewsToHide = listOf(btnCard, btnWallet, btnUssd, btnQr, btnCancel, btnRetry)

        // message color
        val color = if (result.isSuccessful) Colors.success else Colors.error
        message.setTextColor(ContextCompat.getColor(requireContext(), color))

        if (result.isSuccessful) {
            // hide all buttons to show success state
            viewsToHide.forEach { it.visibility = View.GONE }

            // The amount text is filled into the Strings.amountFormat resource and then placed
            // inside the completion sentence.
            getString(Strings.amountFormat, paymentInfo.amountString)
                    .let { message.text = "your payment of $it has been completed." }

            // dispatch the success event
            state().dispatch(PaymentAction.Dismiss)
        } else {
            // Failed payments show the server's responseDescription as the message, in the error
            // colour set above.
            message.text = result.responseDescription

            val cancelEvent = PaymentAction.Dismiss
            // Cancel sends the same Dismiss that the success path sends automatically.
            btnCancel.setOnClickListener { state().dispatch(cancelEvent) }

            val cardEvent = PaymentAction.ProcessSelectedOption(Command.CardAction(CardAction.Reset))
            btnCard.setOnClickListener { state().dispatch(cardEvent) }

            val loginEvent = PaymentAction.ProcessSelectedOption(Command.Login(WalletAction.Reset))
            btnWallet.setOnClickListener { state().dispatch(loginEvent) }

            val ussdEvent = PaymentAction.ProcessSelectedOption(Command.UssdCodeAction(UssdAction.Start))
            btnUssd.setOnClickListener { state().dispatch(ussdEvent) }

            val qrEvent = PaymentAction.ProcessSelectedOption(Command.QrCodeAction(QrCodeAction.Start))
            btnQr.setOnClickListener { state().dispatch(qrEvent) }


            // setup retry option based on current channel
            val event = when (result.channel) {
                // Used as an expression, this when compiles only if its four branches cover every
                // PaymentChannel. For example, a CARD failure hides btnCard, and Retry then
                // dispatches CardAction.Reset.
                PaymentChannel.CARD -> {
                    btnCard.visibility = View.GONE
                    cardEvent
                }
                PaymentChannel.WALLET -> {
                    btnWallet.visibility = View.GONE
                    loginEvent
                }
                PaymentChannel.USSD -> {
                    btnUssd.visibility = View.GONE
                    ussdEvent
                }
                PaymentChannel.QR -> {
                    btnQr.visibility = View.GONE
                    qrEvent
                }
            }

            // set retry listener to use channel information
            btnRetry.setOnClickListener { state().dispatch(event) }
        }
    }

    // A missing arguments bundle or a missing key both end in a NullPointerException with a
    // message.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        result = arguments?.getParcelable<PaymentResponse>(resultKey) ?: run {
            throw NullPointerException("No result argument was passed")
        }
    }

    // attachToRoot is false because the fragment manager attaches the returned view to the parent
    // itself.
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(Layouts.resultFragment, parent, false)
    }

    companion object ResultFragmentCompanion {
        /**
         * fragment argument that signifies the result of an operation
         * the result argument must be present if you want to use this fragment
         */
        var resultKey = "payment_result_key"
    }
}
