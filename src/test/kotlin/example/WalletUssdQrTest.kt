/*
 * Tests the wallet, USSD and QR channels, each opened through choose with its own reference. USSD
 * and QR follow one path. The screen shows the code the stub made for that reference, and
 * confirming before payment brings a dialog saying the payment is still pending. After stub.pay
 * the status call answers 00 and the sheet ends with the paid toast. The QR test also decodes the
 * shown bitmap with ZXing and saves it through the storage permission flow, which save answers by
 * hand.
 */
package example

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import app.payment.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.PaymentApiStub
import testing.awaitMain
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WalletUssdQrTest {

    /**
     * A new stub for each test instance, so transactions made in one test are not seen in another.
     */
    private val stub = PaymentApiStub().start()

    @After
    fun tearDown() = stub.stop()

    /**
     * Waits for the options screen before clicking the channel button, so the button is on screen.
     */
    private fun choose(option: Int, reference: String): ExampleActivity {
        val activity = launch(stub, reference = reference)
        activity.awaitOptions()
        activity.click(option)
        return activity
    }

    /** The message of the dialog on screen, once one shows. */
    private fun awaitDialog(): String {
        // Waits up to 20 s of real time for the latest dialog to be showing, then reads its
        // message view.
        awaitMain(realMillis = 20_000) { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test
    fun walletChecksTheInputAndTheCredentials() {
        val activity = choose(R.id.btnWallet, "ref-wallet")
        fun login(username: String, password: String) {
            activity.type(R.id.etUserName, username)
            activity.type(R.id.etPassword, password)
            activity.click(R.id.btnGetCards)
        }
        // An empty username, an address that is not one, and an empty password are each refused on
        // the screen before any request.
        login("", "wallet-pass")
        assertEquals("enter a valid email or phone", activity.textOf(R.id.errorLabel))
        login("not an address", "wallet-pass")
        assertEquals("enter a valid email or phone", activity.textOf(R.id.errorLabel))
        login("customer@example.com", "")
        assertEquals("enter a valid password", activity.textOf(R.id.errorLabel))
        login("customer@example.com", "nope")
        // Well-formed but wrong credentials reach the stub, which answers 401 for them.
        activity.awaitText(R.id.errorLabel, "Invalid username or password")

        // the wallet screen shows what it has found, then goes back to the credentials
        login("customer@example.com", "wallet-pass")
        assertEquals("No Wallet information found", awaitToast())
        activity.shown(R.id.btnGetCards)
    }

    @Test
    fun ussdShowsTheBanksTheirCodeAndConfirmsOncePaid() {
        val activity = choose(R.id.btnUssd, "ref-ussd")
        val spinner = activity.shown(R.id.bankSpinner) as Spinner
        awaitMain { spinner.adapter != null }
        // Position 0 of the adapter is the prompt entry, not a bank.
        assertEquals("Select a Bank", (spinner.adapter.getItem(0) as wallet.Bank).name)

        spinner.setSelection(2)
        // Choosing a bank makes the screen request a code, and the wait lasts until the code view
        // has text.
        awaitMain { activity.findViewById<TextView>(R.id.ussdCode).text.isNotEmpty() }
        // The shown code must be the bankShortCode the stub stored for this reference, whichever
        // bank was chosen.
        assertEquals(stub.transactions.getValue("ref-ussd").ussd!!["bankShortCode"], activity.textOf(R.id.ussdCode))
        activity.click(R.id.ussdConfirm)
        // The transaction is still unpaid, so the stub answers Z0 and a pending dialog appears.
        assertTrue(awaitDialog().contains("still pending"))

        // stub.pay marks the reference paid, so the next status call answers 00.
        stub.pay("ref-ussd")
        assertEquals("Paid: Approved by Financial Institution", awaitToast())
    }

    /** Opens the QR screen and waits for its image. */
    private fun qrScreen(reference: String): Pair<ExampleActivity, ImageView> {
        RuntimeEnvironment.getApplication().applicationInfo.nonLocalizedLabel = "Example"
        val activity = choose(R.id.btnQr, reference)
        val image = activity.shown(R.id.qrCodeImage) as ImageView
        // The QR image arrives after the screen shows, so the wait lasts until the ImageView has a
        // drawable.
        awaitMain { image.drawable != null }
        return activity to image
    }

    /** Taps save and answers the storage permission request it makes. */
    private fun ExampleActivity.save(granted: Boolean) {
        click(R.id.btnSave)
        val request = shadowOf(this).lastRequestedPermission
        // Save must ask for exactly one permission, write access to external storage.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        // Granting on the application as well lets later permission checks in the app see the
        // grant.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result callback is called by hand with the request's own code and permissions and
        // the chosen outcome.
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    @Test
    fun qrCodeShowsTheStubsCodeSavesItAndConfirmsOncePaid() {
        val (activity, image) = qrScreen("ref-qr")
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies the bitmap's pixels row by row, with the stride equal to its width, for ZXing's
        // luminance source.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        // The decoded text must equal the rawQRData the stub stored for this reference.
        assertEquals(stub.transactions.getValue("ref-qr").qr!!["rawQRData"], decoded)

        activity.save(granted = true)
        assertEquals("Picture saved as: example_qr_image_ref-qr.png in Downloads folder.", awaitToast())
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // The saved file must exist in the public Downloads folder and be non-empty.
        assertTrue(File(downloads, "example_qr_image_ref-qr.png").length() > 0)

        activity.click(R.id.btnConfirmPayment)
        assertTrue(awaitDialog().contains("still pending"))
        stub.pay("ref-qr")
        assertEquals("Paid: Approved by Financial Institution", awaitToast())
    }

    @Test
    fun savingTheQrCodeWithoutStoragePermissionSaysWhatIsMissing() {
        val (activity, _) = qrScreen("ref-qr-refused")
        activity.save(granted = false)
        // With the permission denied, nothing is saved and the toast names the missing access.
        assertEquals("You need to grant access to external storage to save qr image.", awaitToast())
    }
}
