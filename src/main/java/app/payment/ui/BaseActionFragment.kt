package app.payment.ui

import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.model.Customer
import app.payment.flow.PaymentStateStore
import app.payment.ui2.PaymentContainerFragment
import com.interswitchng.iswmobilesdk.IswMobileSdk
import wallet.WalletFragment

/**
 * A screen of the payment sheet: it reads the payment from the sheet's container and dispatches
 * to the payment's store.
 */
abstract class BaseActionFragment : Fragment(), View.OnClickListener {

    /**
     * The store of the payment on screen.
     */
    val viewModel: PaymentStateStore
        get() = IswMobileSdk.instance.config.stateManager

    /**
     * Like viewModel and store(), this reads the SDK config on each call, so it follows the store
     * that pay() last set.
     */
    fun state(): PaymentStateStore = viewModel

    fun store(): PaymentStateStore = viewModel

    /**
     * The customer paying, as the sheet's container holds it.
     */
    val paymentInfo: Customer
        get() = container().paymentInfo

    /**
     * The wallet screen that shows this one.
     */
    val parentDialog: WalletFragment
        get() = parentFragment as WalletFragment

    /**
     * The class's full name, usable as a fragment tag.
     */
    fun tag(): String = javaClass.name

    /**
     * Back to the payment options.
     */
    fun goBackToFirstPage() = container().dispatchOptions()

    override fun onClick(view: View) {}

    private fun container(): PaymentContainerFragment {
        var fragment = parentFragment
        // This fragment must sit, at some depth, inside a PaymentContainerFragment, or the !!
        // throws once the parents run out.
        while (fragment !is PaymentContainerFragment) fragment = fragment!!.parentFragment
        return fragment
    }
}

/**
 * Shows the message briefly over the screen.
 */
fun BaseActionFragment.showError(message: String) {
    Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
}
