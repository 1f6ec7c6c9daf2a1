/*
 * Exposes layout resource ids to code. The two fragment_payment_* fields keep the resource names;
 * the others are camel-cased, e.g. otpFragment for fragment_otp.
 */
package app.payment.res

import app.payment.R

/**
 * Layouts read from code.
 */
object Layouts {
    val fragmentPaymentOptions = R.layout.fragment_payment_options
    val fragmentQrCode = R.layout.fragment_qr_code
    val fragment_payment_container = R.layout.fragment_payment_container
    val fragment_payment_sheet = R.layout.fragment_payment_sheet
    val otpFragment = R.layout.fragment_otp
    val pinFragment = R.layout.fragment_pin
    val resultFragment = R.layout.fragment_result
}
