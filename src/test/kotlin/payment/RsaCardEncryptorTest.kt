/*
 * Checks that RsaCardEncryptor.encrypt turns a Card into Base64 text with no line wraps that
 * decodes to 256 bytes, one RSA block. That is the size the stub's isCardData demands of authData.
 * Encrypting the same card twice must give different text.
 */
package payment

import android.util.Base64
import app.payment3.Card
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RsaCardEncryptorTest {

    @Test
    fun encryptsTheCardIntoOneBlockOfTheKeySize() {
        val card = Card("5061460410120223210", "30", "12", "123")
        card.securityCode = "1234"

        val first = RsaCardEncryptor.encrypt(card)!!
        val second = RsaCardEncryptor.encrypt(card)!!

        // An RSA block is as long as the key's modulus, so 256 bytes means a 2048-bit key.
        assertEquals(256, Base64.decode(first, Base64.NO_WRAP).size)
        // PKCS#1 padding is random, so the same card never gives the same text twice
        assertNotEquals(first, second)
    }
}
