package example

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.payment.R
import app.payment.state.PaymentAction
import com.interswitchng.iswmobilesdk.IswMobileSdk
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.PaymentApiStub
import testing.awaitMain

/** Starts the example host against the stub, paying [amount] minor units under [reference]. */
fun launch(stub: PaymentApiStub, amount: Long = 5000, reference: String = "ref-$amount"): ExampleActivity =
    host(stub, amount, reference).get()

/**
 * setup() takes the activity through create, start and resume and makes it visible, so its views
 * can be found at once; the controller is returned so a test can drive later lifecycle steps
 * itself.
 */
fun host(stub: PaymentApiStub, amount: Long = 5000, reference: String = "ref-$amount"): ActivityController<ExampleActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
        .putExtra(ExampleActivity.SERVER_URL, stub.url)
        .putExtra(ExampleActivity.AMOUNT, amount)
        .putExtra(ExampleActivity.REFERENCE, reference)
    return Robolectric.buildActivity(ExampleActivity::class.java, intent).setup()
}

/** The view with this id once it is on screen. */
fun ExampleActivity.shown(id: Int): View {
    // Waits until the view exists and is shown, so the findViewById below never returns null.
    awaitMain { findViewById<View>(id)?.isShown == true }
    return findViewById(id)
}

fun ExampleActivity.textOf(id: Int) = (shown(id) as TextView).text.toString()

/** Waits until the view with this id shows [text]. */
fun ExampleActivity.awaitText(id: Int, text: String) = awaitMain { findViewById<TextView>(id)?.text?.toString() == text }

/** The view with this id once it is gone from the screen. */
fun ExampleActivity.awaitGone(id: Int) = awaitMain { findViewById<View>(id)?.isShown != true }

/** Waits for the options screen with no overlay over it. */
fun ExampleActivity.awaitOptions() {
    // The options screen counts as ready only when the amount is shown and the status overlay is
    // no longer shown over it.
    shown(R.id.amountText)
    awaitGone(R.id.statusMessage)
}

fun ExampleActivity.click(id: Int) = shown(id).performClick()

/** Types [text] into the field with this id, as a customer does. */
fun ExampleActivity.type(id: Int, text: String) = (shown(id) as TextView).setText(text)

fun dispatch(action: PaymentAction) = IswMobileSdk.instance.config.stateManager.dispatch(action)

/** The next toast's text, as the host shows it when the sheet ends. */
fun awaitToast(): String {
    awaitMain { ShadowToast.getTextOfLatestToast() != null }
    // Reset after reading, or the next awaitToast would return this same toast at once.
    return ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }
}

/** Drags the sheet's handle down and lets go fast, as a swipe that closes it. */
fun ExampleActivity.swipeDown() {
    val handle = shown(R.id.dragHandle)
    val start = SystemClock.uptimeMillis()
    val sheetHeight = findViewById<View>(R.id.bottomSheet).height.toFloat()
    fun event(action: Int, time: Long, y: Float) = MotionEvent.obtain(start, start + time, action, 100f, y, 0)
        .also { it.setLocation(100f, y) }
    // The move and the release come 10 ms apart. With a 900 px sheet, the finger moves to 300 px
    // and lets go at 810 px, so it covers 510 px in those 10 ms: fast enough to count as a fling.
    handle.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, 10f))
    handle.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10, sheetHeight / 3))
    handle.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 20, sheetHeight * 0.9f))
}
