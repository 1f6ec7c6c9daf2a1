package app.payment.res

import app.payment.R

/**
 * Card brands, each known by the drawable id of its icon.
 */
object CardBrand {
    /**
     * Each brand is an Int drawable resource id, so brands compare as plain integers.
     */
    val amex = R.drawable.ic_card_amex
    val dinersClub = R.drawable.ic_card_diners_club
    val discover = R.drawable.ic_card_discover
    val generic = R.drawable.ic_card_generic
    val jcb = R.drawable.ic_card_jcb
    val maestro = R.drawable.ic_card_maestro
    val mastercard = R.drawable.ic_card_mastercard
    val unionPay = R.drawable.ic_card_union_pay
    val verve = R.drawable.ic_card_verve
    val visa = R.drawable.ic_card_visa
}
