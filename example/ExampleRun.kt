/*
 * Starts the example host under Robolectric with PaymentApiStub's URL in the server URL extra, so
 * the SDK's service calls reach the stub. It waits until the sheet has loaded, then draws the
 * window into a bitmap and writes it as a PNG.
 */
package example

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import app.payment.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.PaymentApiStub
import testing.awaitMain
import java.io.File

/**
 * Starts the example host against the stand-in payment API and saves what the sheet shows to
 * target/payment-sheet.png: `mvn -B test -Dtest=ExampleRun`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {

    @Test
    fun showThePaymentSheet() {
        val stub = PaymentApiStub().start()
        val intent = Intent(RuntimeEnvironment.getApplication(), ExampleActivity::class.java)
            .putExtra(ExampleActivity.SERVER_URL, stub.url)
        val activity = Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
        // The sheet counts as ready once the amount text is shown and no status overlay is in the
        // hierarchy. That overlay is the view holding statusMessage, so this waits until no
        // loading or failure covers the sheet.
        awaitMain { activity.findViewById<View>(R.id.amountText)?.isShown == true && activity.findViewById<View>(R.id.statusMessage) == null }

        val view = activity.window.decorView
        // The bitmap takes the window's laid-out size, which is known only after setup() and the
        // wait above have run.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/payment-sheet.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        stub.stop()
    }
}
