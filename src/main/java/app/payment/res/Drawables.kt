package app.payment.res

import app.payment.R

/**
 * Images read from code.
 */
object Drawables {
    /**
     * Drawable resource ids, not loaded images; resolve them before display.
     */
    val failureIcon = R.drawable.ic_payment_failure
    val successIcon = R.drawable.ic_payment_success
}
