/*
 * Checks that DeviceInfo.createRequestInfo reports the default locale's language and the
 * LayoutDimens.screenHeight dimension as the screen height. Its screen width must be the display
 * width less one horizontal margin on each side. The request is read through Gson, so the JSON
 * field names are checked along with the values.
 */
package payment

import app.payment.res.LayoutDimens
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {

    @Test
    fun requestInfoHasTheLanguageAndTheScreenSizeFromTheResources() {
        val context = RuntimeEnvironment.getApplication()
        val resources = context.resources
        // toInt drops the fraction of the margin, just as it does for the expected height.
        val margin = resources.getDimension(LayoutDimens.horizontalMargin).toInt()

        // the request goes to the API as JSON: read it as the API does
        val json = Gson().toJsonTree(DeviceInfo.createRequestInfo(context)).asJsonObject

        // One list comparison reports all three values on failure. For example, a 1080 px display
        // with a 16 px margin gives a width of 1048.
        assertEquals(
            listOf(Locale.getDefault().language, resources.getDimension(LayoutDimens.screenHeight).toInt(),
                resources.displayMetrics.widthPixels - 2 * margin),
            listOf(json["httpBrowserLanguage"].asString, json["screenHeight"].asInt, json["screenWidth"].asInt)
        )
    }
}
