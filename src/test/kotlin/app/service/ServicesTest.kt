/*
 * Tests the services from ServiceFactory against PaymentApiStub's mock server. It covers token
 * fetching and bearer headers, the held-back delivery of answers on the main thread, caching of
 * banks, QR codes and wallets, USSD status outcomes, the card endpoints with the card data they
 * send, and cancellation. Tests read the recorded requests in order with takeRequest and check
 * their paths, headers and bodies.
 */
package app.service

import android.os.Looper
import android.util.Base64
import app.model.Customer
import app.payment.ConfirmRequest
import app.payment.UssdPollResult
import app.payment.UssdRequest
import app.payment3.Card
import app.payment3.CardinalInfo
import app.payment3.Payment
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import payment.DeviceInfo
import retrofit2.HttpException
import stubs.PaymentApiStub
import testing.await
import testing.awaitMain
import testing.configureFor
import wallet.Bank
import wallet.Credentials
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    private val stub = PaymentApiStub().start()

    @Before
    fun setUp() {
        configureFor(stub)
        // Clearing the token makes each test's first call begin with a token request.
        ServiceFactory.instance.setAccessToken(null)
    }

    @After
    fun tearDown() = stub.stop()

    /**
     * Waits up to 5 s for the next recorded request. A null result ends the test through the
     * non-null assertion.
     */
    private fun nextRequest() = stub.server.takeRequest(5, TimeUnit.SECONDS)!!

    @Test
    fun aCallFetchesATokenWithBasicCredentialsThenSendsItAsBearer() {
        await(ServiceFactory.instance.getUssdQrService()::fetchBanks)

        // The token request comes first, with Basic credentials encoded as base64 without line
        // wraps and a client-credentials form body. The call itself follows with the issued token.
        val tokenRequest = nextRequest()
        assertEquals("/passport/oauth/token", tokenRequest.path)
        assertEquals("Basic " + Base64.encodeToString("merchant:secret".toByteArray(), Base64.NO_WRAP),
            tokenRequest.getHeader("Authorization"))
        assertEquals("grant_type=client_credentials&scope=profile", tokenRequest.body.readUtf8())
        assertEquals("Bearer token-1001", nextRequest().getHeader("Authorization"))
    }

    @Test
    fun aRefusedTokenLeavesAnEmptyBearerAndTheNextCallTriesAgain() {
        // With a wrong password no token is issued, the call goes out with an empty bearer, and
        // the handler gets a 401 HttpException and no banks.
        configureFor(stub, password = "wrong")
        val (banks, error) = await(ServiceFactory.instance.getUssdQrService()::fetchBanks)
        assertNull(banks)
        assertEquals(401, (error as HttpException).code())
        assertEquals("/passport/oauth/token", nextRequest().path)
        // "Bearer " with no token; the blank is trimmed on the wire
        assertEquals("Bearer", nextRequest().getHeader("Authorization"))

        // No token was kept after the refusal, so the next call asks for one again.
        configureFor(stub)
        await(ServiceFactory.instance.getUssdQrService()::fetchBanks)
        assertEquals("/passport/oauth/token", nextRequest().path)
        assertTrue(nextRequest().getHeader("Authorization")!!.startsWith("Bearer token-"))
    }

    @Test
    fun banksArriveOnTheMainThreadAfterTheHoldAndAreThenCached() {
        val service = ServiceFactory.instance.getUssdQrService()
        var banks: List<Bank>? = null
        var onMain = false
        service.fetchBanks { result, _ ->
            banks = result
            onMain = Looper.myLooper() == Looper.getMainLooper()
        }
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Spins until the answer is queued on the main looper, then shows it is held for 500 ms:
        // at 499 ms nothing has arrived, at 500 it has.
        while (mainLooper.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(5)
        mainLooper.idleFor(Duration.ofMillis(499))
        assertNull(banks)
        mainLooper.idleFor(Duration.ofMillis(1))

        assertTrue(onMain)
        assertEquals(listOf("Select a Bank", "Access Bank", "Guaranty Trust Bank", "Zenith Bank"), banks!!.map { it.name })
        // After delivery the service serves that same list object from its cache.
        assertTrue(service.hasBanks())
        assertSame(banks, service.getBanks())
    }

    @Test
    fun ussdStatusIsPendingCompleteOrError() {
        val service = ServiceFactory.instance.getUssdQrService()
        fun poll(reference: String): UssdPollResult {
            var result: UssdPollResult? = null
            service.checkPaymentStatus(ConfirmRequest(5000, "MX1007", reference)) { result = it }
            awaitMain { result != null }
            return result!!
        }
        // A bank transfer is set up first so the stub has a transaction for ref-1.
        await { h -> service.requestBankTransfer(Bank("Access Bank", "044"), UssdRequest(5000, "0", "566", "ref-1", "044"), h) }

        // Unpaid gives Pending, and paid gives Complete with "00". An unknown reference gives an
        // Error with the server's "20021" transaction and no message, and a stopped server gives
        // an Error with a message but no transaction.
        assertTrue(poll("ref-1") is UssdPollResult.Pending)
        stub.pay("ref-1")
        assertEquals("00", (poll("ref-1") as UssdPollResult.Complete).transaction.ResponseCode)
        val unknown = poll("ref-unknown") as UssdPollResult.Error
        assertEquals("20021" to null, unknown.transaction!!.ResponseCode to unknown.errorMsg)

        stub.stop()
        val failed = poll("ref-1") as UssdPollResult.Error
        assertNull(failed.transaction)
        assertTrue(failed.errorMsg!!.isNotEmpty())
    }

    @Test
    fun qrAndUssdCodesAreTheStubsForTheReference() {
        val service = ServiceFactory.instance.getUssdQrService()
        val qr = await { h -> service.generateQrCode(UssdRequest(5000, "0", "566", "ref-qr"), h) }.first!!
        val ussd = await { h -> service.requestBankTransfer(Bank("Zenith Bank", "057"), UssdRequest(5000, "0", "566", "ref-ussd", "057"), h) }.first!!

        assertEquals(stub.transactions.getValue("ref-qr").qr!!["rawQRData"], qr.rawQRData)
        assertEquals("ref-qr", qr.transactionReference)
        // The generated QR code is kept as the last result. The stub's USSD short codes begin with
        // *966*.
        assertSame(qr, service.getQrResult())
        assertEquals(stub.transactions.getValue("ref-ussd").ussd!!["bankShortCode"], ussd.bankShortCode)
        assertTrue(ussd.bankShortCode!!.startsWith("*966*"))
    }

    @Test
    fun cardCallsReachTheirEndpointsWithTheSessionsCardData() {
        val service = ServiceFactory.instance.getCardService()
        val card = Card("5061460410120223210", "30", "12", "123").apply { securityCode = "1234" }
        val customer = Customer("c1", "Ada", "ada@example.com", "08012345678", "ref-card", 5002)
        val deviceInfo = DeviceInfo.createRequestInfo(RuntimeEnvironment.getApplication())

        val started = await { h -> service.initiatePayment(card, Payment.fromInfo(customer, "2026-12-13T00:00:00Z"), deviceInfo, h) }.first!!
        val id = started.paymentId
        // Amount 5002 makes the stub ask for an OTP, so the start answers "T0" with requiresToken.
        // A resend answers "T0" again, and the stored OTP gives "00".
        assertEquals("T0" to true, started.responseCode to started.requiresToken)
        assertEquals("T0", await { h -> service.resendOtp(id.toString(), h) }.first!!.responseCode)
        assertEquals("00", await { h -> service.submitOtp(id.toString(), stub.otps.getValue(id), false, h) }.first!!.responseCode)
        await { h -> service.lookupCardInfo(card, h) }.first!!.close()
        stub.completeChallenge(id)
        await { h -> service.checkCardinalStatus(id, h) }
        await { h -> service.authenticateWithCardinal(id.toString(), CardinalInfo("3ds-$id"), h) }

        // Dropping the token request lines the rest up with the six card calls in order.
        val requests = List(stub.server.requestCount) { nextRequest() }.drop(1)
        // The body is cloned because it is read again below for authData.
        val payment = JsonParser().parse(requests.first().body.clone().readUtf8()).asJsonObject["payment"].asJsonObject
        assertEquals(listOf("ref-card", "Ada", "ada@example.com"), listOf("orderId", "customerName", "customerEmail").map { payment[it].asString })
        assertEquals(listOf(
            "/collections/api/v2/purchases", "/collections/api/v2/purchases", "/collections/api/v2/purchases/otps/auths",
            "/collections/api/v2/purchases/lookup", "/collections/api/v1/payments/cardinalCallBackStatus?paymentId=$id",
            "/collections/api/v1/pay/authenticateCardinal"
        ), requests.map { it.path })
        // The status check is a GET with a query, so only five POSTs remain. Initiate, resend, OTP
        // and authenticate all send the same authData, and it decodes to 256 bytes.
        val cardData = requests.filter { it.method == "POST" }.map {
            JsonParser().parse(it.body.readUtf8()).asJsonObject["authData"].asString
        }
        assertEquals(1, cardData.take(3).plus(cardData.last()).toSet().size)
        assertEquals(256, Base64.decode(cardData.first(), Base64.NO_WRAP).size)
    }

    @Test
    fun refusedWalletCredentialsEndInAnHttpErrorACancelledCallIsNeverAnsweredAndALoadedWalletIsKept() {
        val service = ServiceFactory.instance.getWalletService()
        // Refused credentials give a 401 HttpException and leave nothing loaded.
        val (wallet, error) = await { h -> service.fetchWallet(Credentials("customer@example.com", "nope"), h) }
        assertNull(wallet)
        assertEquals(401, (error as HttpException).code())
        assertFalse(service.isLoaded())

        var answered = false
        // Cancelled straight away: even with time for the network to answer and the looper run
        // past the hold, the handler is never called.
        service.fetchWallet(Credentials("customer@example.com", "wallet-pass")) { _, _ -> answered = true }.cancel()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(answered)

        // cancelled after the answer came, while it is held back
        val call = service.fetchWallet(Credentials("customer@example.com", "wallet-pass")) { _, _ -> answered = true }
        // Spinning until a task is queued means the answer has already arrived when cancel runs.
        while (shadowOf(Looper.getMainLooper()).nextScheduledTaskTime == Duration.ZERO) Thread.sleep(5)
        call.cancel()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(answered)

        // A completed fetch caches the wallet and serves back the same object.
        val loaded = await { h -> service.fetchWallet(Credentials("customer@example.com", "wallet-pass"), h) }.first
        assertTrue(service.isLoaded())
        assertSame(loaded, service.getWallet())
    }
}
