/*
 * Exposes colour resource ids to code. Each field is an id, not a colour value, and must be
 * resolved through a Context.
 */
package app.payment.res

import app.payment.R

/**
 * Colours read from code.
 */
object Colors {
    val error = R.color.error
    val overlay = R.color.overlay
    val success = R.color.success
    val text = R.color.text
}
