/*
 * Converts dp to pixels by scaling with densityDpi over 160, so 10dp at 480dpi gives 30px.
 */
package payment

import android.content.Context
import android.util.DisplayMetrics

object DensityConverter {
    fun dpToPx(context: Context, dp: Float): Float {
        val density = context.resources.displayMetrics.densityDpi.toFloat()
        return dp * (density / DisplayMetrics.DENSITY_DEFAULT)
    }
}
