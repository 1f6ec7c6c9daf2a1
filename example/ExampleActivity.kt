package example

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.model.Customer
import app.model.Environment2
import app.model.PaymentResponse
import com.interswitchng.iswmobilesdk.IswMobileSdk

/**
 * An example host app: it configures the SDK and pays for a customer as it starts. Its extras:
 * [SERVER_URL] points the SDK's services at another server (the stand-in API), [AMOUNT] in minor
 * units and [REFERENCE] describe the payment.
 */
class ExampleActivity : AppCompatActivity(), IswMobileSdk.SdkCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // once: a recreated host (after a rotation) keeps the SDK's config and the payment's store
        if (savedInstanceState != null) return
        // The config is assigned before `pay` is called on the next lines. Without the SERVER_URL
        // extra, serverUrl is set to null.
        IswMobileSdk.instance.config = IswMobileSdk.Config("merchant", "secret", "MX1007", "566", Environment2.TEST)
            .apply { serverUrl = intent.getStringExtra(SERVER_URL) }
        // A missing REFERENCE becomes a time-based one such as ref-1700000000000, so each start
        // without the extra gets a new reference. A missing AMOUNT pays 5000 minor units.
        val customer = Customer(
            "c-1", "Ada Lovelace", "ada@example.com", "08012345678",
            intent.getStringExtra(REFERENCE) ?: "ref-${System.currentTimeMillis()}",
            intent.getLongExtra(AMOUNT, 5000)
        )
        // The activity is passed as the host and also implements SdkCallback.
        IswMobileSdk.instance.pay(this, customer)
    }

    override fun onClose() {
        removeSheet()
        Toast.makeText(this, "Payment closed", Toast.LENGTH_LONG).show()
    }

    override fun onResult(result: PaymentResponse) {
        removeSheet()
        val outcome = if (result.isSuccessful) "Paid" else "Not paid"
        // The description is shown whether or not the payment succeeded.
        Toast.makeText(this, "$outcome: ${result.responseDescription}", Toast.LENGTH_LONG).show()
    }

    // the sheet tells its end and leaves its removal to the host: `pay` added it over the content
    private fun removeSheet() {
        // With no fragment in the content container this does nothing.
        supportFragmentManager.findFragmentById(android.R.id.content)
            ?.let { supportFragmentManager.beginTransaction().remove(it).commit() }
    }

    companion object {
        /**
         * Public so a test can build the starting intent with the same keys.
         */
        const val SERVER_URL = "serverUrl"
        const val AMOUNT = "amount"
        const val REFERENCE = "reference"
    }
}
