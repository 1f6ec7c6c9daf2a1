/*
 * Shows the merchant's payment channels as buttons and turns a tap into a store action. The caller
 * must hand over the option list through setPaymentOptions before the view is created, because
 * onCreateView reads it to decide which buttons are shown and which get this fragment as click
 * listener. onClick maps a tapped button to a ProcessSelectedOption action that wraps that
 * channel's start or reset command, then dispatches it to the store.
 */
package app.payment2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.merchant.MerchantPaymentOption
import app.model.PaymentChannel
import app.payment.state.CardAction
import app.payment.state.Command
import app.payment.state.PaymentAction
import app.payment.state.WalletAction
import app.payment.state.QrCodeAction
import app.payment.state.UssdAction
import app.payment.ui.BaseActionFragment
import app.payment.res.Ids
import app.payment.res.Layouts
import app.payment.res.Strings

class PaymentOptionsFragment : BaseActionFragment() {

    lateinit var cardButton: CardView
    lateinit var qrButton: CardView
    lateinit var walletButton: CardView
    lateinit var ussdButton: CardView
    private lateinit var paymentOptions: List<MerchantPaymentOption>

    /**
     * Linear scan that returns the first option whose providerCode matches exactly, or null when
     * none does; with duplicate codes, later entries are never seen.
     */
    private fun findPaymentOption(
        list: List<MerchantPaymentOption>,
        providerCode: String
    ): MerchantPaymentOption? {
        for (option in list) {
            if (option.providerCode == providerCode) {
                return option
            }
        }
        return null
    }

    private fun hideButton(channel: PaymentChannel) {
        // Only the four listed channels change anything and any other channel is ignored. Hiding
        // CARD also hides the wallet button, so the two always disappear together.
        when (channel) {
            PaymentChannel.QR -> {
                qrButton.visibility = View.GONE
            }
            PaymentChannel.CARD -> {
                cardButton.visibility = View.GONE
                walletButton.visibility = View.GONE
            }
            PaymentChannel.WALLET -> {
                walletButton.visibility = View.GONE
            }
            PaymentChannel.USSD -> {
                ussdButton.visibility = View.GONE
            }
            else -> {
                return
            }
        }
    }

    fun setPaymentOptions(paymentOptions: List<MerchantPaymentOption>) {
        this.paymentOptions = paymentOptions
    }

    override fun onClick(view: View) {
        super.onClick(view)
        // Wallet maps to a Login command with a reset, not to a wallet start command. The card
        // button has no branch of its own and reaches the card command through else.
        val action = when(view){
            qrButton -> {
                PaymentAction.ProcessSelectedOption(Command.QrCodeAction(QrCodeAction.Start))
            }
            walletButton -> {
                PaymentAction.ProcessSelectedOption(Command.Login(WalletAction.Reset))
            }
            ussdButton -> {
                PaymentAction.ProcessSelectedOption(Command.UssdCodeAction(UssdAction.Start))
            }
            else -> {
                // any other view selects the card option
                PaymentAction.ProcessSelectedOption(Command.CardAction(CardAction.Reset))
            }
        }

        store().dispatch(action)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(Layouts.fragmentPaymentOptions, container, false)

        qrButton = view.findViewById(Ids.btnQr)
        cardButton = view.findViewById(Ids.btnCard)
        walletButton = view.findViewById(Ids.btnWallet)
        ussdButton = view.findViewById(Ids.btnUssd)

        val amountText = getString(
            Strings.amountLabel,
            paymentInfo.amountString
        )

        view.findViewById<TextView>(Ids.amountText).text = amountText

        // A missing option gives null and counts as disabled. The CARD option alone decides both
        // the card and wallet buttons, and disabled buttons are hidden and never get a click
        // listener.
        if (findPaymentOption(paymentOptions, "CARD")?.enabled == true) {
            cardButton.visibility = View.VISIBLE
            walletButton.visibility = View.VISIBLE

            cardButton.setOnClickListener(this)
            walletButton.setOnClickListener(this)
        }else {
            hideButton(PaymentChannel.CARD)
            hideButton(PaymentChannel.WALLET)
        }

        // QR and USSD follow the same rule: shown and clickable only when their option exists and
        // is enabled.
        if (findPaymentOption(paymentOptions, "QR")?.enabled == true) {
             qrButton.visibility = View.VISIBLE
            qrButton.setOnClickListener(this)
        }else {
            hideButton(PaymentChannel.QR)
        }

        if (findPaymentOption(paymentOptions, "USSD")?.enabled == true) {
            ussdButton.visibility = View.VISIBLE
            ussdButton.setOnClickListener(this)
        }else {
            hideButton(PaymentChannel.USSD)
        }



        return view
    }
}
