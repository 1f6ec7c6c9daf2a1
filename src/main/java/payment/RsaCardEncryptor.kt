/*
 * Packs a card's PAN, security code, expiry and CVV into one string, RSA-encrypts it with PKCS#1
 * padding under a fixed public key, and returns unwrapped Base64, or null if any step throws.
 */
package payment

import android.util.Base64

import app.payment3.Card

import java.math.BigInteger
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Security
import java.security.spec.RSAPublicKeySpec

import javax.crypto.Cipher

import org.spongycastle.jce.provider.BouncyCastleProvider

object RsaCardEncryptor {
    fun encrypt(card: Card): String? {
        return try {
            val expiry = card.cardExpiryYear + card.cardExpiryMonth
            // Auth data layout: 1Z<pan>Z<security code>Z<expiry>Z<cvv>
            val authData = "1Z" + card.cardPan + "Z" + card.securityCode + "Z" + expiry + "Z" + card.cardCvv
            // Modulus and exponent are parsed as hex; 010001 is the exponent 65537.
            val spec = RSAPublicKeySpec(BigInteger("009c7b3ba621a26c4b02f48cfc07ef6ee0aed8e12b4bd11c5cc0abf80d5206be69e1891e60fc88e2d565e2fabe4d0cf630e318a6c721c3ded718d0c530cdf050387ad0a30a336899bbda877d0ec7c7c3ffe693988bfae0ffbab71b25468c7814924f022cb5fda36e0d2c30a7161fa1c6fb5fbd7d05adbef7e68d48f8b6c5f511827c4b1c5ed15b6f20555affc4d0857ef7ab2b5c18ba22bea5d3a79bd1834badb5878d8c7a4b19da20c1f62340b1f7fbf01d2f2e97c9714a9df376ac0ea58072b2b77aeb7872b54a89667519de44d0fc73540beeaec4cb778a45eebfbefe2d817a8a8319b2bc6d9fa714f5289ec7c0dbc43496d71cf2a642cb679b0fc4072fd2cf", 16), BigInteger("010001", 16))
            // Puts the SpongyCastle provider first so that "SC" resolves for the cipher below; if
            // it is already installed, the call has no effect.
            Security.insertProviderAt(BouncyCastleProvider(), 1)
            val factory = KeyFactory.getInstance("RSA")
            val key: PublicKey = factory.generatePublic(spec)
            // PKCS#1 padding caps the plaintext below the key size, so an over-long auth string
            // makes doFinal throw and the result null.
            val cipher: Cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SC")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            val data = cipher.doFinal(authData.toByteArray(Charset.forName("UTF8")))
            // The trim drops leading and trailing characters at or below a space.
            Base64.encodeToString(data, Base64.NO_WRAP).trim { it <= ' ' }
        } catch (e: Exception) {
            // Every failure, from building the key to encoding, is printed and turned into null,
            // so callers must handle null.
            e.printStackTrace()
            null
        }
    }
}
