/*
 * Displays a payment QR code, lets the user save it as a PNG in the public Downloads folder, and
 * starts polling when payment is confirmed. The state must be given through render before the view
 * is created: render stores it and returns early while the fragment is not added, and
 * onViewCreated renders the stored state once the views exist. Saving goes through a storage
 * permission check; when permission is missing, the answer arrives in onRequestPermissionsResult,
 * which retries the save.
 */
package app.qr

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.payment.state.Optional
import app.payment.state.QrCodeState
import app.payment.ui.BasePaymentFragment
import app.payment.ConfirmRequest
import app.payment.res.Ids
import app.payment.res.Layouts
import app.payment.state.Command
import app.payment.state.QrCodeAction
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

class QrCodeFragment : BasePaymentFragment() {

    lateinit var state: QrCodeState
    lateinit var confirmButton: CardView
    lateinit var qrCodeImage: ImageView
    lateinit var saveButton: CardView
    lateinit var loader: ProgressBar

    var qrBitmap: Bitmap? = null

    /**
     * Does nothing until a QR bitmap has been built or while no activity is attached. The request
     * code passed here is the one onRequestPermissionsResult checks, so both must change together.
     */
    private fun requestSave(view: View?) {
        if (qrBitmap != null) {
            val mainActivity = activity as AppCompatActivity?
            if (mainActivity != null) {
                // Ask for the permission if it has not been granted yet
                if (ContextCompat.checkSelfPermission(
                        mainActivity.applicationContext,
                        Manifest.permission
                            .WRITE_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        119
                    )
                } else {
                    saveQrImage()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 119) {
            // An empty result array, which Android returns when the request is interrupted, is
            // handled as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted. Re-attempt to save the image to file.
                saveQrImage()

            } else {
                // Permission denied
                showToast("You need to grant access to external storage to save qr image.")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(Layouts.fragmentQrCode, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        confirmButton = view.findViewById(Ids.btnConfirmPayment)
        qrCodeImage = view.findViewById<ImageView>(Ids.qrCodeImage)
        saveButton = view.findViewById<CardView>(Ids.btnSave)
        loader = view.findViewById<ProgressBar>(Ids.loader)

        saveButton.setOnClickListener { requestSave(it) }

        confirmButton.setOnClickListener(this)

        render(state)
    }

    fun saveQrImage() {
        // The label comes from the label resource when one is set, otherwise from the plain label;
        // any failure leaves the name empty, so the file name then starts with an underscore.
        val appName = try {
            val applicationInfo = requireContext().applicationInfo
            val stringId = applicationInfo.labelRes
            if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else requireContext()
                .getString(stringId)
        } catch (e: Exception) {
            ""
        }

        // Example: label "My Shop" and reference "AB12" give "My_Shop_QR_IMAGE_AB12", lowercased
        // to "my_shop_qr_image_ab12" and saved as my_shop_qr_image_ab12.png; Locale.ROOT keeps the
        // lowercasing the same on every device locale.
        val baseName = "${appName.replace(" ", "_")}_QR_IMAGE_${paymentInfo.reference}"

        val savedFileName = saveImageToDownloads(
            requireContext(),
            qrBitmap!!,
            baseName.lowercase(Locale.ROOT)
        )

        showToast(
            if (savedFileName == null) "Unable to save image"
            else "Picture saved as: ${savedFileName} in Downloads folder."
        )
    }

    /**
     * Saves the bitmap as a PNG in the public Downloads folder and returns the file name,
     * or null if it was not saved.
     */
    private fun saveImageToDownloads(context: Context, bitmap: Bitmap, name: String): String? {
        // Stays null, which the caller reports as failure, when the permission is not granted or
        // writing throws an IOException; other exceptions are not caught here.
        var filename: String? = null
        try {
            if (ContextCompat.checkSelfPermission(
                    context.applicationContext,
                    Manifest.permission
                        .WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                // Save the image
                val downloadDirectory = Environment.getExternalStoragePublicDirectory(
                    Environment
                        .DIRECTORY_DOWNLOADS
                )
                // An existing file with the same name, such as from an earlier save for the same
                // reference, is overwritten.
                val file =
                    File(downloadDirectory.path + File.separator + "$name.png")
                FileOutputStream(file).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.flush()
                }
                // Set only after use has written and closed the stream.
                filename = file.name
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return filename
    }

    fun render(newState: QrCodeState) {
        this.state = newState;
        // The state is stored before this check so that onViewCreated can render it once the
        // fragment is attached and its views exist.
        if (!isAdded) return
        if (newState.qrCode is Optional.Value) {
            // The bitmap is built only once; later states carrying a QR code leave the shown image
            // unchanged.
            if (qrBitmap == null) {
                val qrCode = newState.qrCode.value

                val mainActivity = activity as AppCompatActivity?
                if (mainActivity != null) {

                    qrBitmap = qrCode.toBitmap(mainActivity, 175)
                    qrCodeImage.setImageBitmap(qrBitmap);
                    if (!state.polling) setPolling(false)
                }
            }
        }

        // The dialog is shown on every render whose state carries a poll message, not only when
        // the message changes.
        if (newState.pollMessage is Optional.Value) {
            val title = "Hello, " + paymentInfo.customerName
            showDialog(title, newState.pollMessage.value)
        }

        loader.visibility = if (!newState.polling) View.INVISIBLE else View.VISIBLE;
    }

    /**
     * Confirmation hands the store a QR confirm command carrying the request and a true flag.
     */
    override fun confirmation(request: ConfirmRequest) = Command.QrCodeAction(QrCodeAction.Confirm(request, true))

    override fun onClick(view: View) {
        super.onClick(view)

        // Identity check: only the confirm button turns polling on, after the base class onClick
        // has run.
        if (view === confirmButton) {
            setPolling(true)
        }
    }

    companion object
}
