package app.payment.res

import app.payment.R

/**
 * Dimensions read from code.
 */
object LayoutDimens {
    /**
     * Dimension resource ids; resolve them to pixels through Android resources first.
     */
    val screenHeight = R.dimen.screen_height
    val horizontalMargin = R.dimen.horizontal_margin
}
