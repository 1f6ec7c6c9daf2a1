/*
 * Shows the payment screen that matches the app state handed to it, inside a child fragment
 * container. showState stores the state and, once the fragment is added, maps the current screen
 * to a fragment. It reuses the shown fragment when the type matches and renders into it; otherwise
 * it builds a new one and replaces the container's content. The options screen is built once,
 * cached, and reached again by popping the back stack to its tag. appState must be set before the
 * view is created, because onViewCreated renders it.
 */
package app.payment.ui2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.merchant.MerchantResponse
import app.model.Customer
import app.payment.flow.PaymentStateStore
import app.payment.state.AppState
import app.payment.state.Optional
import app.payment.state.PaymentAction
import app.payment.state.PaymentScreen
import app.payment.ui.BaseActionFragment
import app.payment.ui.OtpFragment
import app.payment.ui.ResultFragment
import app.payment.ui.VisaFragment
import app.payment2.PaymentOptionsFragment
import app.qr.QrCodeFragment
import app.qr.UssdCodeFragment
import app.payment.card.CardFragment
import com.interswitchng.iswmobilesdk.IswMobileSdk
import app.payment.res.Anims
import app.payment.res.Ids
import app.payment.res.Layouts
import wallet.WalletFragment

class PaymentContainerFragment : Fragment() {

    /**
     * Filled in onCreate from the arguments or saved state under paymentInfoKey; the wallet and
     * card screens receive it when they are first built.
     */
    lateinit var paymentInfo: Customer
    /**
     * A lateinit property, so it must be assigned before onViewCreated runs, or reading it there
     * throws.
     */
    lateinit var appState: AppState
    /**
     * Assigned only when the first options state builds the home screen, so calling
     * dispatchOptions before that throws UninitializedPropertyAccessException.
     */
    private lateinit var options: MerchantResponse
    private var home: PaymentOptionsFragment? = null
    /**
     * Compared by reference with the newly chosen fragment to decide whether a transaction is
     * needed.
     */
    private var currentFragment: BaseActionFragment? = null // current fragment rendering app state
    /**
     * Resolved on first use; StoreProvider throws if the SDK has no config at that point.
     */
    private val store by lazy(StoreProvider) // state store used to dispatch actions

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // render current state
        showState(this.appState)
    }


    /**
     * Sends the options saved from the first options state back through the store, which moves the
     * flow back to the options screen.
     */
    fun dispatchOptions() {
        store.dispatch(PaymentAction.ChooseOption(this.options))
    }

    /**
     * Render the [appState] on [PaymentContainerFragment]
     * @param state current app state
     */
    fun showState(state: AppState) {
        this.appState = state

        // The state is saved before this return, so a call made before mounting is replayed by
        // onViewCreated.
        if (!isAdded) return // fragment hasn't been mounted

        when (val container = state.currentView) {
            is Optional.Value -> {
                val fragment = when (val view = container.value) {
                    is PaymentScreen.QrCodeState -> {
                        // If the shown fragment is already a QR screen it is rendered in place,
                        // and the reference check further down skips the transaction.
                        val oldFrag = currentFragment as? QrCodeFragment
                        oldFrag?.apply {
                            render(view.state)
                        } ?: QrCodeFragment().apply {
                            render(view.state)
                        }
                    }
                    is PaymentScreen.UssdCodeState -> {
                        val oldFrag = currentFragment as? UssdCodeFragment
                        oldFrag?.apply {
                            render(view.state)
                        } ?: UssdCodeFragment().apply {
                            render(view.state)
                        }
                    }
                    is PaymentScreen.WalletState -> {
                        val oldFrag = currentFragment as? WalletFragment
                        oldFrag?.apply {
                            render(view.state)
                        } ?: WalletFragment().apply {
                            arguments = Bundle().apply {
                                // The customer travels under "payment_amount_key", not under
                                // paymentInfoKey, and only when the fragment is newly built.
                                putParcelable("payment_amount_key", this@PaymentContainerFragment.paymentInfo)
                            }
                            render(view.state)
                        }
                    }
                    is PaymentScreen.CardState -> {
                        val oldFrag = currentFragment as? CardFragment
                        oldFrag?.apply {
                            render(view.state)
                        } ?: CardFragment().apply {
                            arguments = Bundle().apply {
                                putParcelable("payment_amount_key", this@PaymentContainerFragment.paymentInfo)
                            }

                            render(view.state)
                        }
                    }
                    is PaymentScreen.OtpPaymentState -> {
                        // The OTP screen takes its state through renderState rather than render.
                        val otpFragment = currentFragment as? OtpFragment
                        otpFragment?.apply {
                            renderState(view.state)
                        } ?: OtpFragment().apply {
                            renderState(view.state)
                        }
                    }
                    is PaymentScreen.VisaState -> {
                        (currentFragment as? VisaFragment)?.apply {
                            render(view.state)
                        } ?: VisaFragment().apply {
                            val bundle = Bundle()
                            arguments = bundle
                            render(view.state)
                        }.apply {
                            render(view.state)
                        }
                    }
                    is PaymentScreen.ResultState -> {
                        // A new ResultFragment is built for every result state, so each one goes
                        // through the replace transaction.
                        val result = view.state
                        val bundle = Bundle()
                        bundle.putParcelable(ResultFragment.resultKey, result)
                        val resultFragment = ResultFragment().apply {
                            arguments = bundle
                        }
                        resultFragment
                    }
                    is PaymentScreen.OptionsState -> {
                        // load home page if it not loaded
                        home?.let {
                            // navigate to page
                            currentFragment = it
                            // With flags 0, this pops the entries above the home entry and leaves
                            // home on top. The return skips the replace below, so home is never
                            // added to the back stack twice.
                            childFragmentManager.popBackStack(it.tag(), 0)
                            return
                        } ?: run {
                            // keep the payment options
                            options = view.options
                            // display home page
                            PaymentOptionsFragment().also {
                                it.setPaymentOptions(options.paymentOptions)
                            }.also {
                                // cache home screen
                                home = it
                            }
                        }
                    }
                }
                // A reused fragment is the same instance as currentFragment, so only a changed
                // screen type, or a result, reaches this block.
                if (fragment != currentFragment) {
                    // executePendingTransactions below runs the commit at once, so the new
                    // fragment is attached before the next state arrives.
                    currentFragment = fragment
                    // show new fragment
                    childFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(Anims.enter, Anims.exit, Anims.enter, Anims.exit)
                        .replace(Ids.fragmentContainer, fragment, fragment.tag())
                        .addToBackStack(fragment.tag())
                        .commit()

                    // force immediate execution
                    childFragmentManager.executePendingTransactions()
                }
            }
            is Optional.Empty -> Unit
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (this.arguments ?: savedInstanceState)?.let {
            // Arguments win over saved state when both exist; if the key is absent, paymentInfo
            // stays uninitialized.
            it.getParcelable<Customer>(paymentInfoKey)?.let { paymentInfo ->
                this.paymentInfo = paymentInfo
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(Layouts.fragment_payment_container, container, false)
    }

    companion object {
        /**
         * The string matches the key used by the sheet fragment, which places the customer in this
         * fragment's arguments.
         */
        val paymentInfoKey: String
            get() = "payment_info_key"
    }

    /**
     * Used as the lazy initializer for store. Each invocation reads the state manager from the SDK
     * instance's config.
     */
    private object StoreProvider : () -> PaymentStateStore {
        override fun invoke(): PaymentStateStore {
            val store = IswMobileSdk.instance.config.stateManager
            return store
        }
    }
}
