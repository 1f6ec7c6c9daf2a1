/*
 * Drives the card payment end to end through the example host against PaymentApiStub, which picks
 * its purchase answer from the last two digits of the amount in minor units. Here 5000 is
 * approved, 5001 is declined, 5002 asks for an OTP and 5003 asks for 3-D Secure. Each test goes
 * through enterCard, which stops at the PIN screen, then pays with pay. The stub's payments and
 * otps maps are read to check what reached the server and to learn the OTP it sent.
 */
package example

import android.view.View
import android.widget.TextView
import app.payment.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PaymentApiStub
import testing.awaitMain

@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server with empty
     * payments and otps; tearDown shuts it down.
     */
    private val stub = PaymentApiStub().start()

    @After
    fun tearDown() = stub.stop()

    /** Chooses card, fills in the card and continues to the PIN. */
    private fun enterCard(amount: Long): ExampleActivity {
        val activity = launch(stub, amount)
        activity.awaitOptions()
        activity.click(R.id.btnCard)
        activity.type(R.id.cardNumber, "5061460410120223210")
        activity.type(R.id.cardExpiry, "1230")
        activity.type(R.id.cardCvv, "123")
        activity.click(R.id.cardContinue)
        // Returns only once the PIN submit button is on screen, so callers can type the PIN at
        // once.
        activity.shown(R.id.submitPin)
        return activity
    }

    private fun ExampleActivity.pay(pin: String = "1234") {
        type(R.id.pinInputEditText, pin)
        click(R.id.submitPin)
    }

    @Test
    fun aCardWithItsPinPaysAndAShortPinIsRefused() {
        val activity = enterCard(amount = 5000)
        activity.pay(pin = "123")
        assertEquals("Please enter a valid pin", activity.textOf(R.id.errorLabel))
        // The short PIN is refused before any request, so the stub has recorded no card payment.
        assertTrue(stub.payments.isEmpty())

        activity.pay()
        assertEquals("Paid: Approved by Financial Institution", awaitToast())

        // This second launch in the same test pays 5001, which ends in 01, so the stub declines it
        // with code 51.
        val declined = enterCard(amount = 5001)
        declined.pay()
        declined.awaitText(R.id.resultSubtitle, "Insufficient Funds")
    }

    @Test
    fun anOtpIsCheckedAndCanBeResentAfterTheCountdown() {
        val activity = enterCard(amount = 5002)
        activity.pay()
        val prompt = activity.textOf(R.id.otpSubTitle)
        // The masked email and phone come from the stub's OTP answer.
        assertTrue(prompt.contains("c***r@example.com") && prompt.contains("080****5678"))

        activity.type(R.id.pinInputEditText, "123")
        activity.click(R.id.submitOtp)
        assertEquals("Please enter a valid OTP", activity.textOf(R.id.errorLabel))
        // a four-digit code is a code: the bank checks it
        activity.type(R.id.pinInputEditText, "1234")
        activity.click(R.id.submitOtp)
        // The stub's OTPs have six digits (100000 up to 999999), so this four-digit code reaches
        // the server and gets T1 back.
        activity.awaitText(R.id.errorLabel, "Invalid OTP provided")

        val resend = activity.findViewById<TextView>(R.id.retryBtn)
        assertTrue(!resend.isEnabled && resend.text.startsWith("Didn't get it? Resend new code in 00:"))
        // The countdown runs on virtual time, and each awaitMain step advances it 100 ms while
        // sleeping 5 ms of real time, so the limit is raised to 40 s.
        awaitMain(realMillis = 40_000) { resend.isEnabled }
        assertEquals("Didn't get it? Resend new code", resend.text.toString())
        // single() also checks that exactly one card payment was created.
        val paymentId = stub.payments.keys.single()
        val firstOtp = stub.otps.getValue(paymentId)
        resend.performClick()
        awaitMain { !resend.isEnabled && resend.text.startsWith("Didn't get it? Resend new code in 00:") }
        // Resend posts the purchase again with the known paymentId, and because an OTP is pending
        // the stub draws and stores a new one.
        assertNotEquals(firstOtp, stub.otps.getValue(paymentId))

        activity.type(R.id.pinInputEditText, stub.otps.getValue(paymentId))
        activity.click(R.id.submitOtp)
        assertEquals("Paid: Approved by Financial Institution", awaitToast())
    }

    @Test
    fun threeDSecureWaitsForTheBankToConfirm() {
        val activity = enterCard(amount = 5003)
        activity.pay()
        // The 3-D Secure step is detected by the visaError view entering the layout.
        awaitMain { activity.findViewById<View>(R.id.visaError) != null }
        // With the challenge passed, the stub's callback status answers T0 and its authentication
        // answers 00, so the payment completes.
        stub.completeChallenge(stub.payments.keys.single())
        assertEquals("Paid: Approved by Financial Institution", awaitToast())
    }
}
