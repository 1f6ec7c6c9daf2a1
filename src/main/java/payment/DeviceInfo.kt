/*
 * Reads the device's ANDROID_ID and builds an app.payment3.DeviceInfo request from the default
 * language, a resource-defined screen height and the usable width.
 */
package payment

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

import java.util.Locale

import app.payment.res.LayoutDimens

@SuppressLint("HardwareIds")
object DeviceInfo {
    fun getAndroidId(context: Context): String = Settings.Secure.getString(context.contentResolver,
        Settings.Secure.ANDROID_ID)

    fun createRequestInfo(context: Context): app.payment3.DeviceInfo {
        // Width is the display width minus twice the margin, so a 1080px display with a 48px
        // margin gives 984.
        return app.payment3.DeviceInfo(
            Locale.getDefault().language,
            false,
            false,
            context.resources.getDimension(LayoutDimens.screenHeight).toInt(),
            context.resources.displayMetrics.widthPixels - 2 * context.resources.getDimension(LayoutDimens.horizontalMargin).toInt(),
            1,
            "",
            "ISW-MOBILE-SDK-USER-AGENT")
    }
}
