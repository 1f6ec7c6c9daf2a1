/*
 * Holds QR payment data and renders its raw data as a black-and-white QR bitmap, encoded at a
 * pixel size converted from dp, caching the first successful bitmap on the instance.
 */
package app.payment

import android.content.Context
import android.graphics.Bitmap
import androidx.core.content.ContextCompat
import payment.DensityConverter
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

data class QrCode(
    val qrCodeId: String,
    val rawQRData: String,
    val transactionReference: String
) {
    // Lazy QR code bitmap generation
    private var bitmap: Bitmap? = null

    /**
     * Returns the cached bitmap even when a different context or size is passed, and returns null
     * when encoding throws.
     */
    public fun toBitmap(context: Context, size: Int): Bitmap? {
        val cached = bitmap
        if (cached != null) {
            return cached
        }

        try {
            val white = ContextCompat.getColor(context, android.R.color.white)
            val black = ContextCompat.getColor(context, android.R.color.black)

            // Shadows the dp parameter, because the encoder takes pixel dimensions.
            val size = DensityConverter.dpToPx(context, size.toFloat()).toInt()

            val bitMatrix = MultiFormatWriter().encode(rawQRData, BarcodeFormat.QR_CODE, size, size, null)

            val width = bitMatrix.getWidth()
            val height = bitMatrix.getHeight()

            val pixels = IntArray(width * height)

            for (y in 0 until height) {
                val offset = y * width

                for (x in 0 until width) {
                    // Rows are stored one after another, so pixel (x, y) lands at index y * width
                    // + x.
                    pixels[offset + x] = if (bitMatrix.get(x, y)) black else white
                }
            }

            val newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)

            newBitmap.setPixels(pixels, 0, width, 0, 0, width, height)

            bitmap = newBitmap

            return newBitmap
        } catch (e: IllegalArgumentException) {

        } catch (e: Exception) {

            e.printStackTrace()
        }

        return null;
    }
}
