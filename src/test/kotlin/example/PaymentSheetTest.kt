/*
 * Checks the payment sheet around the channels: the options list, the failure overlay with its
 * retry and close, result screens, recreation of the host, and swipe to dismiss. Most tests launch
 * the host against PaymentApiStub. They then either drive views or push actions straight into the
 * SDK's state manager with dispatch, skipping the network. Outcomes are read from views, from the
 * toast the host shows when the sheet ends, or from a StateObserver added to the same state
 * manager.
 */
package example

import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.model.PaymentChannel
import app.model.PaymentResponse
import app.payment.R
import app.payment.flow.StateObserver
import app.payment.state.AppState
import app.payment.state.PaymentAction
import app.payment.state.PaymentStatus
import com.interswitchng.iswmobilesdk.IswMobileSdk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.PaymentApiStub
import swipe.dismiss.SwipeDismissTouchListener

@RunWith(RobolectricTestRunner::class)
class PaymentSheetTest {

    /**
     * A new stub for each test instance, so optionsDown and enabledOptions changes never leak
     * between tests.
     */
    private val stub = PaymentApiStub().start()

    @After
    fun tearDown() = stub.stop()

    @Test
    fun optionsShowTheAmountAndTheEnabledChannelsOnly() {
        // USSD is left out, so its button must be hidden. The wallet button still shows, though
        // wallet is not among these provider codes.
        stub.enabledOptions = listOf("CARD", "QR")
        val activity = launch(stub, amount = 123456)
        activity.awaitOptions()

        // 123456 minor units are shown as 1,234.56, with a thousands separator and two decimals.
        assertEquals("Pay NGN 1,234.56", activity.textOf(R.id.amountText))
        val visible = listOf(R.id.btnCard, R.id.btnWallet, R.id.btnQr, R.id.btnUssd)
            .map { activity.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(true, true, true, false), visible)
    }

    @Test
    fun failingOptionsShowTheOverlayWhoseRetryLoadsThem() {
        // While this is set the stub answers the options call with 500, which brings up the
        // overlay.
        stub.optionsDown = true
        val activity = launch(stub)
        activity.awaitText(R.id.statusMessage, "Unable to Load Payment Options")

        // Cleared before the retry, so the reload gets a 200 and the overlay goes away.
        stub.optionsDown = false
        activity.click(R.id.statusRetry)
        activity.awaitOptions()
    }

    @Test
    fun closingTheFailureOverlayClosesTheSheet() {
        stub.optionsDown = true
        val activity = launch(stub)
        activity.click(R.id.statusClose)
        assertEquals("Payment closed", awaitToast())
        activity.awaitGone(R.id.bottomSheet)
    }

    @Test
    fun aSuccessfulResultShowsTheAmountAndEndsWithOnResult() {
        val activity = launch(stub)
        activity.awaitOptions()
        var status: PaymentStatus? = null
        // Added after the options have loaded, so status holds only the payment state from later
        // changes.
        IswMobileSdk.instance.config.stateManager.addObserver(object : StateObserver {
            override fun isActive() = true
            override fun onStateChanged(newState: AppState) { status = newState.paymentState }
        })
        dispatch(PaymentAction.ShowPaymentResult(PaymentResponse("00", "Approved", true, "ref-5000", 5000, PaymentChannel.USSD)))

        // the sheet slides away and the host removes it as soon as a success shows: step task by task
        val deadline = System.currentTimeMillis() + 15_000
        // runOneTask runs the queued main-thread tasks one at a time, so the loop stops as soon as
        // resultSubtitle exists. The 15 s real-time deadline bounds the loop.
        while (activity.findViewById<TextView>(R.id.resultSubtitle) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        // The default amount of 5000 minor units is shown as NGN 50.00.
        assertEquals("your payment of NGN 50.00 has been completed.", activity.textOf(R.id.resultSubtitle))
        assertEquals("Paid: Approved", awaitToast())
        assertEquals(PaymentStatus.COMPLETED, status)
    }

    @Test
    fun aSheetMadeAnewKeepsItsPaymentAndEndsWithIt() {
        // host returns the controller rather than the activity, so the test can recreate it.
        val host = host(stub)
        host.get().awaitOptions()
        // After a recreate the new activity must still show the 5000 minor unit amount of the
        // payment it was started with.
        host.recreate()
        assertEquals("Pay NGN 50.00", host.get().textOf(R.id.amountText))

        // the payment ends, then the sheet is made anew before its first layout
        dispatch(PaymentAction.Cancel)
        Thread.sleep(300)
        host.recreate()
        // Even though the sheet was recreated after the Cancel, the host still ends with the
        // closed toast.
        assertEquals("Payment closed", awaitToast())
    }

    @Test
    fun aFailedResultHidesItsChannelAndItsButtonsDispatch() {
        val activity = launch(stub)
        activity.awaitOptions()
        // The failed result names QR as its channel, so the QR button is expected to be hidden.
        dispatch(PaymentAction.ShowPaymentResult(PaymentResponse("51", "Insufficient Funds", false, "ref-5000", 5000, PaymentChannel.QR)))

        assertEquals("Insufficient Funds", activity.textOf(R.id.resultSubtitle))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnQr).visibility)
        activity.click(R.id.btnRetry)
        // Retry goes back into the failed channel, seen by the QR image showing.
        activity.shown(R.id.qrCodeImage)

        // The failed result is dispatched again, so the Cancel button is on screen to be clicked.
        dispatch(PaymentAction.ShowPaymentResult(PaymentResponse("51", "Insufficient Funds", false, "ref-5000", 5000, PaymentChannel.QR)))
        activity.click(R.id.btnCancel)
        // The closing toast carries the failed result's description after "Not paid: ".
        assertEquals("Not paid: Insufficient Funds", awaitToast())
    }

    @Test
    fun swipingTheSheetDownClosesItAndATouchStopsItsSettle() {
        val activity = launch(stub)
        activity.awaitOptions()
        // swipeDown drags the handle a third of the sheet's height, then lets go near its bottom
        // 10 ms later.
        activity.swipeDown()
        assertEquals("Payment closed", awaitToast())

        var dismissed = false
        val view = View(activity)
        // This part drives a SwipeDismissTouchListener on a bare View outside the sheet, and
        // onDismiss only sets a flag.
        val listener = SwipeDismissTouchListener(view, 800, object : SwipeDismissTouchListener.SwipeDismissCallback {
            override fun onProgress(progress: Float) = Unit
            override fun onDismiss() { dismissed = true }
        })
        // The test sets the listener's detector itself, with the listener as its gesture listener.
        listener.mDetector = GestureDetector(activity, listener)
        listener.state = SwipeDismissTouchListener.DOWN
        // Starts a settle from the DOWN state; the ACTION_DOWN touch that follows must stop it
        // before it dismisses.
        SwipeDismissTouchListener.settle(listener)
        listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 400f, 0))
        // Checked right after the touch, with no looper run in between.
        assertFalse(dismissed)
    }
}
