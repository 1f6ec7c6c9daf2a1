/*
 * Pins down CardBrandDetector.detectBrand, which takes the digits typed so far and a flag, and
 * returns a CardBrand. With true, a whole number is matched. With false, a prefix is matched as
 * long as its length is still possible for the brand. The tests cover the edges of ranges, a
 * prefix two brands share, and input no brand fits.
 */
package payment

import app.payment.res.CardBrand
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardBrandDetectorTest {

    @Test
    fun fullPansAreMatchedByTheirLeadingDigits() {
        assertEquals(CardBrand.visa, CardBrandDetector.detectBrand("4111111111111111", true))
        assertEquals(CardBrand.mastercard, CardBrandDetector.detectBrand("5399838383838381", true))
        // 2221 and 2720 are the lowest and highest prefixes accepted as mastercard here, and 2721
        // just past that range gives generic.
        assertEquals(CardBrand.mastercard, CardBrandDetector.detectBrand("2221000000000009", true))
        assertEquals(CardBrand.mastercard, CardBrandDetector.detectBrand("2720990000000007", true))
        // Starts with 5 like mastercard, but its leading 506 makes it verve.
        assertEquals(CardBrand.verve, CardBrandDetector.detectBrand("5061460410120223210", true))
        assertEquals(CardBrand.generic, CardBrandDetector.detectBrand("2721000000000000", true))
    }

    @Test
    fun partialPansAreLimitedInLength() {
        assertEquals(CardBrand.visa, CardBrandDetector.detectBrand("4", false))
        assertEquals(CardBrand.mastercard, CardBrandDetector.detectBrand("5399", false))
        assertEquals(CardBrand.mastercard, CardBrandDetector.detectBrand("2221", false))
        assertEquals(CardBrand.verve, CardBrandDetector.detectBrand("506", false))
        // a visa number has at most 16 digits
        assertEquals(CardBrand.generic, CardBrandDetector.detectBrand("41111111111111111", false))
    }

    @Test
    fun anOverlappingPrefixGoesToTheSmallerBrandConstant() {
        // minOf compares the two constants by their order, so the test holds whichever of unionPay
        // and discover comes first.
        val first = minOf(CardBrand.unionPay, CardBrand.discover)
        assertEquals(first, CardBrandDetector.detectBrand("6221260000000000", true))
        assertEquals(first, CardBrandDetector.detectBrand("6221260000000000", false))
        // a partly typed 62 number is no unionPay yet, 6221 is already discover
        assertEquals(CardBrand.generic, CardBrandDetector.detectBrand("62", false))
        assertEquals(CardBrand.discover, CardBrandDetector.detectBrand("6221", false))
    }

    @Test
    fun inputThatFitsNoBrandIsGeneric() {
        // An empty number matches no brand and gives generic.
        assertEquals(CardBrand.generic, CardBrandDetector.detectBrand("", true))
        assertEquals(CardBrand.generic, CardBrandDetector.detectBrand("9999", true))
        assertEquals(CardBrand.generic, CardBrandDetector.detectBrand("9999", false))
    }
}
