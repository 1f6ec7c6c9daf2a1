/*
 * Shows the wallet screen as one of two child pages: the login page while the input state is Auth,
 * the card page otherwise. render keeps the latest state and, once the fragment is attached, swaps
 * in the matching child and hands it that state. onViewCreated replays the kept state, so a render
 * that came before the view existed still takes effect. navigateBack reads the same kept state to
 * decide where back leads.
 */
package wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.payment.R
import app.payment.state.Command
import app.payment.state.PaymentAction
import app.payment.state.WalletAction
import app.payment.state.VerveWalletState
import app.payment.state.WalletInputState
import app.payment.ui.BaseActionFragment
import app.ui.LoginFragment
import app.ui.WalletCardPaymentFragment

/**
 * The wallet: the customer's credentials first, then the wallet's card.
 */
class WalletFragment : BaseActionFragment() {

    private var state = VerveWalletState()
    private val login = LoginFragment()
    private val card = WalletCardPaymentFragment()

    fun render(state: VerveWalletState) {
        this.state = state
        // Before the fragment is added its child manager can't be used, so the state is only
        // stored and onViewCreated renders it later.
        if (!isAdded) return
        val page = if (state.inputState == WalletInputState.Auth) login else card
        // The page is replaced only when another one is shown, so a render doesn't recreate it.
        // commitNow finishes the swap before the page gets its state.
        if (childFragmentManager.findFragmentById(R.id.walletContent) !== page) {
            childFragmentManager.beginTransaction().replace(R.id.walletContent, page).commitNow()
        }
        if (page === login) login.renderState(state) else card.renderState(state)
    }

    /**
     * From the card back to the credentials, and from the credentials back to the options.
     */
    fun navigateBack() {
        if (state.inputState == WalletInputState.Card) {
            store().dispatch(PaymentAction.ProcessSelectedOption(Command.Login(WalletAction.EnterCredentials())))
        } else {
            goBackToFirstPage()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_wallet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = render(state)
}
