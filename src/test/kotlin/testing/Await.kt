package testing

import android.os.Looper
import app.model.Environment2
import com.interswitchng.iswmobilesdk.IswMobileSdk
import org.robolectric.Shadows.shadowOf
import payment.CancelHandle
import stubs.PaymentApiStub
import java.time.Duration

/** Runs the main looper in 100 ms steps of virtual time until the condition holds. */
fun awaitMain(realMillis: Long = 15_000, condition: () -> Boolean) {
    // The deadline is in real time, because idleFor only moves the looper's virtual clock and so
    // can never end the loop by itself.
    val deadline = System.currentTimeMillis() + realMillis
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // The short real sleep gives threads outside the main looper, such as the stub server's,
        // time to answer.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/** Starts a service call and waits for the answer its handler gets. */
fun <T> await(start: ((T?, Throwable?) -> Unit) -> CancelHandle): Pair<T?, Throwable?> {
    var answer: Pair<T?, Throwable?>? = null
    start { value, error -> answer = value to error }
    awaitMain { answer != null }
    return answer!!
}

/** Configures the SDK for the stub's merchant, its services pointed at the stub. */
fun configureFor(stub: PaymentApiStub, password: String = "secret") {
    IswMobileSdk.instance.config = IswMobileSdk.Config("merchant", password, "MX1007", "566", Environment2.TEST)
        .apply { serverUrl = stub.url }
}
