/*
 * Stand-in for the payment API, which can't be had here. OkHttp's MockWebServer does the HTTP work
 * on 127.0.0.1; this dispatcher keeps its own state in memory and decides each answer from the
 * request. Point the SDK at it with `config.serverUrl = stub.url` (the services keep their paths).
 *
 * Rules:
 * - Token (POST /passport/oauth/token): only for `Authorization: Basic base64(username:password)`
 *   of the stub's merchant; each grant is a new token. Any other credentials: 401.
 * - Every other call needs a non-empty Bearer token, else 401.
 * - Payment options (GET .../merchant/payment-options): one option per provider code in
 *   `enabledOptions`; while `optionsDown` is set, 500.
 * - Banks (GET .../ussd/banks): the stub's banks, in order.
 * - QR code and USSD code (POST .../qr/generate, .../ussd/generate): one per transaction
 *   reference, made on the first request and answered again for the same reference; a USSD code
 *   needs a known bank code (else 400).
 * - Confirmation (GET .../transactions/status): Z0 while the reference has a code and is unpaid,
 *   00 once `pay(reference)` has paid it, 20021 for a reference without a code.
 * - Card payment (POST .../purchases): the card data must be one RSA block (256 bytes, Base64),
 *   else 400. The last two digits of the amount in minor units decide: 01 declined (51),
 *   02 asks for an OTP (T0, a new OTP is sent, see `otps`), 03 asks for 3-D Secure (T0), anything
 *   else approved (00). A request with a known paymentId waiting for an OTP sends a new OTP (T0).
 * - Card lookup (POST .../purchases/lookup): 200 for valid card data, else 400.
 * - OTP (POST .../purchases/otps/auths): 00 for the payment's last OTP, T1 for any other.
 * - 3-D Secure status (GET .../cardinalCallBackStatus?paymentId=): T1 until the customer has
 *   passed the challenge (`completeChallenge(paymentId)`), then T0.
 * - 3-D Secure authentication (POST .../authenticateCardinal): 00 once the challenge is passed
 *   with the payment's card data and cardinal transaction, else 20 (failed).
 * - Wallet (POST .../wallet/load): the wallet of a known username and its password; else 401.
 */
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random

class PaymentApiStub(
    private val username: String = "merchant",
    private val password: String = "secret",
    val wallets: MutableMap<String, WalletAccount> =
        mutableMapOf("customer@example.com" to WalletAccount("wallet-pass", listOf("506099******1234")))
) : Dispatcher() {

    class WalletAccount(val password: String, val cards: List<String>)

    class Bank(val name: String, val code: String, val shortCode: String)
    class Transaction(val reference: String, val amount: Long, val bankCode: String?) {
        var qr: Map<String, String>? = null
        var ussd: Map<String, String?>? = null
        var paid = false
    }
    class CardPayment(val id: Int, val authData: String, val amount: Long) {
        var otp: String? = null
        var cardinalTransaction: String? = null
        var challengePassed = false
    }

    val server = MockWebServer()
    val url: String get() = server.url("/").toString()

    @Volatile var optionsDown = false
    var enabledOptions = listOf("CARD", "QR", "USSD")
    val banks = listOf(
        Bank("Access Bank", "044", "*901"),
        Bank("Guaranty Trust Bank", "058", "*737"),
        Bank("Zenith Bank", "057", "*966")
    )
    val transactions = ConcurrentHashMap<String, Transaction>()
    val payments = ConcurrentHashMap<Int, CardPayment>()
    /** The OTPs sent to the cardholder, by payment id: the last one is the valid one. */
    val otps = ConcurrentHashMap<Int, String>()
    private var nextId = 1000
    private val gson = Gson()

    fun start(): PaymentApiStub {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun stop() = server.shutdown()

    /** The customer pays the USSD or QR code of this reference from the bank's side. */
    fun pay(reference: String) {
        transactions.getValue(reference).paid = true
    }

    /** The customer passes the 3-D Secure challenge of this payment. */
    fun completeChallenge(paymentId: Int) {
        payments.getValue(paymentId).challengePassed = true
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path == "/passport/oauth/token") return token(request)
        val auth = request.getHeader("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.length == "Bearer ".length) return answer(401, error("Unauthorized"))
        return when {
            path.endsWith("/merchant/payment-options") ->
                if (optionsDown) answer(500, error("Service unavailable"))
                else answer(200, mapOf("merchant" to emptyMap<String, String>(), "paymentOptions" to enabledOptions.map {
                    mapOf("payableCode" to username, "providerCode" to it, "enabled" to true)
                }))
            path.endsWith("/ussd/banks") -> answer(200, banks.map { mapOf("name" to it.name, "code" to it.code) })
            path.endsWith("/qr/generate") -> qrCode(body(request))
            path.endsWith("/ussd/generate") -> ussdCode(body(request))
            path.endsWith("/transactions/status") -> status(url.queryParameter("transactionReference").orEmpty())
            path.endsWith("/purchases") -> purchase(body(request))
            path.endsWith("/purchases/lookup") ->
                if (isCardData(body(request)["authData"]?.asString)) answer(200, mapOf("responseCode" to "00"))
                else answer(400, error("Invalid card data"))
            path.endsWith("/purchases/otps/auths") -> otp(body(request))
            path.endsWith("/cardinalCallBackStatus") -> {
                val payment = paymentOf(url.queryParameter("paymentId")) ?: return answer(404, error("Unknown payment"))
                if (payment.challengePassed) card("T0", "Authentication complete", payment)
                else card("T1", "Authentication pending", payment)
            }
            path.endsWith("/authenticateCardinal") -> authenticate(body(request))
            path.endsWith("/wallet/load") -> {
                val credentials = body(request)
                val account = wallets[credentials["username"]?.asString]
                if (account == null || account.password != credentials["password"]?.asString) answer(401, error("Invalid credentials"))
                else answer(200, mapOf("paymentMethods" to account.cards.map { mapOf("type" to "CARD", "maskedPan" to it) }))
            }
            else -> answer(404, error("No such endpoint"))
        }
    }

    private fun token(request: RecordedRequest): MockResponse {
        val expected = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
        if (request.getHeader("Authorization") != expected) return answer(401, error("Invalid client credentials"))
        return answer(200, mapOf("access_token" to "token-" + (++nextId), "token_type" to "bearer", "expires_in" to 3600))
    }

    private fun qrCode(request: JsonObject): MockResponse {
        val reference = request["merchantTransactionReference"]?.asString ?: return answer(400, error("No reference"))
        val transaction = transactions.getOrPut(reference) { Transaction(reference, request["amount"].asLong, null) }
        val qr = transaction.qr ?: mapOf(
            "qrCodeId" to "qr-" + (++nextId),
            "rawQRData" to "000201010212" + reference + transaction.amount,
            "transactionReference" to reference
        ).also { transaction.qr = it }
        return answer(200, qr)
    }

    private fun ussdCode(request: JsonObject): MockResponse {
        val reference = request["merchantTransactionReference"]?.asString ?: return answer(400, error("No reference"))
        val bank = banks.firstOrNull { it.code == request["bankCode"]?.asString } ?: return answer(400, error("Unknown bank"))
        val transaction = transactions.getOrPut(reference) { Transaction(reference, request["amount"].asLong, bank.code) }
        val ussd = transaction.ussd ?: mapOf(
            "reference" to (++nextId).toString(),
            "bankShortCode" to "${bank.shortCode}*000*$nextId#",
            "transactionReference" to reference,
            "responseCode" to "00",
            "defaultShortCode" to "*322*000*$nextId#"
        ).also { transaction.ussd = it }
        return answer(200, ussd)
    }

    private fun status(reference: String): MockResponse {
        val transaction = transactions[reference]
        val (code, description) = when {
            transaction == null -> "20021" to "No transaction record"
            transaction.paid -> "00" to "Approved by Financial Institution"
            else -> "Z0" to "Transaction pending"
        }
        return answer(200, mapOf(
            "Amount" to (transaction?.amount ?: 0).toString(), "CardNumber" to "",
            "MerchantReference" to reference, "TransactionDate" to "",
            "ResponseCode" to code, "ResponseDescription" to description,
            "BankCode" to transaction?.bankCode.orEmpty()
        ))
    }

    private fun purchase(request: JsonObject): MockResponse {
        val authData = request["authData"]?.asString
        if (!isCardData(authData)) return answer(400, error("Invalid card data"))
        val resent = paymentOf(request["paymentId"]?.asString)
        if (resent != null && resent.otp != null) return askOtp(resent, "OTP resent")
        val payment = CardPayment(++nextId, authData!!, request.getAsJsonObject("payment")["amount"].asLong)
        payments[payment.id] = payment
        return when (payment.amount % 100) {
            1L -> card("51", "Insufficient Funds", payment)
            2L -> askOtp(payment, "Kindly enter the OTP")
            3L -> {
                payment.cardinalTransaction = "3ds-" + payment.id
                card("T0", "Authenticate with 3-D Secure", payment, "requiresCentinelAuthorization" to true,
                    "cardinalInfo" to mapOf("transactionId" to payment.cardinalTransaction))
            }
            else -> card("00", "Approved by Financial Institution", payment)
        }
    }

    private fun askOtp(payment: CardPayment, description: String): MockResponse {
        payment.otp = Random.nextInt(100000, 1000000).toString()
        otps[payment.id] = payment.otp!!
        return card("T0", description, payment, "requiresToken" to true,
            "email" to "c***r@example.com", "mobilePhoneNumber" to "080****5678")
    }

    private fun otp(request: JsonObject): MockResponse {
        val payment = paymentOf(request["paymentId"]?.asString) ?: return answer(404, error("Unknown payment"))
        return if (payment.otp != null && request["twoFactorAuthenticationCode"]?.asString == payment.otp) {
            payment.otp = null
            card("00", "Approved by Financial Institution", payment)
        } else card("T1", "Invalid OTP", payment)
    }

    private fun authenticate(request: JsonObject): MockResponse {
        val payment = paymentOf(request["paymentId"]?.asString) ?: return answer(404, error("Unknown payment"))
        val transaction = request.getAsJsonObject("cardinalInfo")?.get("transactionId")?.asString
        return if (payment.challengePassed && request["authData"]?.asString == payment.authData && transaction == payment.cardinalTransaction)
            card("00", "Approved by Financial Institution", payment)
        else card("20", "3-D Secure authentication failed", payment)
    }

    private fun card(code: String, description: String, payment: CardPayment, vararg extra: Pair<String, Any?>) =
        answer(200, mapOf("responseCode" to code, "responseDescription" to description, "paymentId" to payment.id,
            "amount" to payment.amount, "transactionReference" to "card-" + payment.id) + extra)

    private fun paymentOf(id: String?) = id?.toIntOrNull()?.let { payments[it] }

    private fun isCardData(authData: String?) =
        authData != null && runCatching { Base64.getDecoder().decode(authData).size == 256 }.getOrDefault(false)

    private fun body(request: RecordedRequest): JsonObject = gson.fromJson(request.body.clone().readUtf8(), JsonObject::class.java)

    private fun error(description: String) = mapOf("responseCode" to "E1", "responseDescription" to description)

    private fun answer(code: Int, body: Any) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
