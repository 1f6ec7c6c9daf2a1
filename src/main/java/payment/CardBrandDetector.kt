/*
 * Maps a card number or its leading digits to a CardBrand id by testing one regex per brand in
 * ascending key order. With fullPan true, only the start of the string is checked. Otherwise each
 * pattern also bounds the digit count and ends in $, so the whole string must fit. When nothing
 * matches, including empty input, the result is CardBrand.generic.
 */
package payment

import android.util.SparseArray

import java.util.regex.Pattern

import app.payment.res.CardBrand

object CardBrandDetector {
    fun detectBrand(pan: String, fullPan: Boolean): Int {
        val patterns = SparseArray<Pattern>()
        if (fullPan) {
            patterns.put(CardBrand.mastercard, Pattern.compile("^(?:5[1-5][0-9]{2}|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720)"))
            patterns.put(CardBrand.visa, Pattern.compile("^4"))
            patterns.put(CardBrand.amex, Pattern.compile("^3[47]"))
            patterns.put(CardBrand.dinersClub, Pattern.compile("^3(?:0[0-5]|[68][0-9])"))
            patterns.put(CardBrand.jcb, Pattern.compile("^(?:2131|1800|35\\d{3})"))
            patterns.put(CardBrand.unionPay, Pattern.compile("^62"))
            patterns.put(CardBrand.discover, Pattern.compile("^6(?:011|[2345][0-9]{2})"))
            // Prefixes overlap between brands, e.g. 6304 matches both discover and maestro, and 62
            // matches unionPay and discover, so the smaller CardBrand key wins.
            patterns.put(CardBrand.maestro, Pattern.compile("^(?:5018|5020|5038|5612|5893|6304|6759|6761|6762|6763|0604|6390|67\\d\\d)"))
            patterns.put(CardBrand.verve, Pattern.compile("^506"))
        } else {
            patterns.put(CardBrand.mastercard, Pattern.compile("^(?:5[1-5][0-9]{2}|222[1-9]|22[3-9][0-9]|2[3-6][0-9]{2}|27[01][0-9]|2720)[0-9]{0,12}$"))
            // Allows any length from 1 to 16 digits after the 4; sixteen digits match as 1 + 12 +
            // 3.
            patterns.put(CardBrand.visa, Pattern.compile("^4[0-9]{0,12}(?:[0-9]{3})?$"))
            patterns.put(CardBrand.amex, Pattern.compile("^3[47][0-9]{0,13}$"))
            patterns.put(CardBrand.dinersClub, Pattern.compile("^3(?:0[0-5]|[68][0-9])[0-9]{0,11}$"))
            patterns.put(CardBrand.jcb, Pattern.compile("^(?:2131|1800|35\\d{3})\\d{0,11}$"))
            // Requires 16 to 19 digits in total, so a shorter number starting with 62 can fall to
            // discover, which accepts 4 to 16 digits.
            patterns.put(CardBrand.unionPay, Pattern.compile("^62[0-9]{14,17}$"))
            patterns.put(CardBrand.discover, Pattern.compile("^6(?:011|[2345][0-9]{2})[0-9]{0,12}$"))
            patterns.put(CardBrand.maestro, Pattern.compile("^(?:5018|5020|5038|5612|5893|6304|6759|6761|6762|6763|0604|6390|67\\d\\d)[0-9]{8,15}$"))
            patterns.put(CardBrand.verve, Pattern.compile("^506[0-9]{0,16}$"))
        }
        // SparseArray iterates in ascending key order; the first matching brand wins.
        var brand = -1
        for (i in 0 until patterns.size()) {
            val candidate = patterns.keyAt(i)
            if (patterns.get(candidate).matcher(pan).find()) {
                brand = candidate
                break
            }
        }
        return if (brand != -1) brand else CardBrand.generic
    }
}
