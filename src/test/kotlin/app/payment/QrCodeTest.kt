/*
 * Draws a QrCode to a bitmap, decodes its pixels with ZXing's QRCodeReader and checks that the
 * text equals rawQRData.
 */
package app.payment

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class QrCodeTest {

    @Test
    fun drawsAQrImageThatDecodesToTheRawDataOnce() {
        val qrCode = QrCode("qr-1", "000201010212ref-42", "ref-42")
        val context = RuntimeEnvironment.getApplication()

        val bitmap = qrCode.toBitmap(context, 200)!!
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text

        assertEquals("000201010212ref-42", text)
        // A second call with a different size returns the same bitmap object, so the image is
        // drawn once and kept.
        assertSame(bitmap, qrCode.toBitmap(context, 100))
    }
}
