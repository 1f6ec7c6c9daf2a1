/*
 * Exposes string resource ids to code. Each field is an Int to resolve with getString, not the
 * text itself.
 */
package app.payment.res

import app.payment.R

/**
 * Strings read from code.
 */
object Strings {
    val amountFormat = R.string.amount_format
    val amountLabel = R.string.amount_label
    val paymentFailed = R.string.payment_failed
    val paymentSuccessful = R.string.payment_successful
}
