/*
 * Drives PaymentFlowManager end to end against PaymentApiStub. Each test builds a customer,
 * dispatches actions into the manager's state store and waits on the main looper until the
 * observed AppState shows the expected screen. In these tests the amount chooses the card outcome:
 * 5000 approves, 5001 declines, 5002 asks for an OTP and 5003 leads to 3-D Secure. Tests also
 * change the stub mid-test with optionsDown, pay or completeChallenge to move a flow on.
 */
package app.payment.flow

import app.model.Customer
import app.model.PaymentChannel
import app.payment.ConfirmRequest
import app.payment.UssdRequest
import app.payment.state.AppState
import app.payment.state.CardAction
import app.payment.state.Command
import app.payment.state.LoadingState
import app.payment.state.Optional
import app.payment.state.OtpAction
import app.payment.state.PaymentAction
import app.payment.state.WalletAction
import app.payment.state.PaymentScreen
import app.payment.state.PaymentStatus
import app.payment.state.QrCodeAction
import app.payment.state.UssdAction
import app.payment.state.VisaAction
import app.payment.state.WalletInputState
import app.payment3.Card
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import payment.DeviceInfo
import stubs.PaymentApiStub
import testing.awaitMain
import testing.configureFor
import wallet.Credentials

@RunWith(RobolectricTestRunner::class)
class PaymentStateMachineTest {

    /**
     * The stub starts when the test instance is built, and setUp passes it to configureFor before
     * each test.
     */
    private val stub = PaymentApiStub().start()
    private lateinit var store: PaymentStateStore
    private lateinit var flows: PaymentFlowManager
    /**
     * The observer writes this field and awaitMain polls it, so it is volatile. It holds the last
     * state the store reported.
     */
    @Volatile private var latest: AppState? = null

    @Before
    fun setUp() = configureFor(stub)

    @After
    fun tearDown() = stub.stop()

    private fun start(amountCents: Long = 5000, reference: String = "ref-$amountCents") {
        val customer = Customer("c1", "Ada", "ada@example.com", "08012345678", reference, amountCents)
        // Each start builds a new manager and store, so a second start in the same test begins a
        // fresh payment.
        flows = PaymentFlowManager(customer)
        store = flows.stateManager
        store.addObserver(object : StateObserver {
            override fun isActive() = true
            override fun onStateChanged(newState: AppState) {
                latest = newState
            }
        })
    }

    /** Starts a payment and waits for its options, as the customer does before choosing one. */
    private fun startAndChoose(amountCents: Long = 5000, reference: String = "ref-$amountCents") {
        start(amountCents, reference)
        awaitView<PaymentScreen.OptionsState>()
    }

    /**
     * The visible screen, or null when currentView holds no value.
     */
    private val AppState.view get() = (currentView as? Optional.Value)?.value

    private fun await(condition: (AppState) -> Boolean): AppState {
        // A null latest counts as not ready, so the wait goes on until the first state arrives and
        // satisfies the condition.
        awaitMain { latest?.let(condition) == true }
        return latest!!
    }

    /**
     * A state showing another screen type, or one that fails the condition, keeps the wait going.
     * The match is returned already cast.
     */
    private inline fun <reified T : PaymentScreen> awaitView(crossinline condition: (T) -> Boolean = { true }): T =
        await { (it.view as? T)?.let(condition) == true }.view as T

    /**
     * Every option command is wrapped in ProcessSelectedOption before it reaches the store.
     */
    private fun dispatch(command: Command) = store.dispatch(PaymentAction.ProcessSelectedOption(command))

    private fun pay(card: Card = Card("5061460410120223210", "30", "12", "123")) {
        // The payment is sent only once the card screen shows. The default card is built anew on
        // each call, so setting securityCode touches only this payment's card.
        dispatch(Command.CardAction(CardAction.Reset))
        awaitView<PaymentScreen.CardState>()
        card.securityCode = "1234"
        dispatch(Command.CardAction(CardAction.ProcessPayment(card, DeviceInfo.createRequestInfo(RuntimeEnvironment.getApplication()))))
    }

    @Test
    fun startLoadsTheOptionsOrLeavesARetryableError() {
        start()
        // The loading state must appear before the options arrive.
        await { it.loading is LoadingState.IsLoading }
        val options = awaitView<PaymentScreen.OptionsState>().options
        assertEquals(listOf("CARD", "QR", "USSD"), options.paymentOptions.map { it.providerCode })

        // With the options endpoint down, start leaves an error whose retry action is Start.
        // Dispatching that action after the stub recovers loads the options.
        stub.optionsDown = true
        start()
        val error = (await { it.error is Optional.Value }.error as Optional.Value).value
        assertEquals("Unable to Load Payment Options", error.message)
        assertEquals(PaymentAction.Start, error.retryAction)
        stub.optionsDown = false
        store.dispatch(error.retryAction)
        awaitView<PaymentScreen.OptionsState>()
    }

    @Test
    fun cardPaymentIsApprovedOrDeclined() {
        // Amount 5000 approves with "00", and 5001 is declined with "51".
        startAndChoose(amountCents = 5000)
        pay()
        val approved = awaitView<PaymentScreen.ResultState>().state
        assertEquals(Triple("00", true, PaymentChannel.CARD), Triple(approved.responseCode, approved.isSuccessful, approved.channel))

        startAndChoose(amountCents = 5001)
        pay()
        val declined = awaitView<PaymentScreen.ResultState>().state
        assertEquals("51" to false, declined.responseCode to declined.isSuccessful)
    }

    @Test
    fun anHttpErrorBecomesAResultWithTheApisCodeAndDescription() {
        startAndChoose(amountCents = 5000)
        // card data too long for one RSA block is sent empty, and the API refuses it with a 400
        pay(Card("4".repeat(300), "30", "12", "123"))
        // The refusal is not surfaced as an error but as a result screen carrying the API's code
        // and description.
        val refused = awaitView<PaymentScreen.ResultState>().state
        assertEquals(Triple("E1", "Invalid card data", false), Triple(refused.responseCode, refused.responseDescription, refused.isSuccessful))
    }

    @Test
    fun cardPaymentAsksForAnOtpWhichIsCheckedAndCanBeResent() {
        startAndChoose(amountCents = 5002)
        pay()
        val otp = awaitView<PaymentScreen.OtpPaymentState>().state
        // The OTP prompt shows the customer's email and mobile in masked form.
        assertTrue(otp.otpMessage.contains("c***r@example.com") && otp.otpMessage.contains("080****5678"))

        // A wrong code keeps the OTP screen and sets its error instead of ending the payment.
        dispatch(Command.OtpAction(OtpAction.ProcessOtp("000000", false)))
        val invalid = awaitView<PaymentScreen.OtpPaymentState> { it.state.error is Optional.Value<*> }.state
        assertEquals("Invalid OTP provided", (invalid.error as Optional.Value).value)

        // The stub keeps the OTP it issued for each paymentId. A resend must replace it with a
        // different one, while isResending turns on, then off, with no resend status left.
        val firstOtp = stub.otps.getValue(otp.paymentId)
        dispatch(Command.OtpAction(OtpAction.ResendOtp(otp.paymentId.toString())))
        awaitView<PaymentScreen.OtpPaymentState> { it.state.isResending }
        val resent = awaitView<PaymentScreen.OtpPaymentState> { !it.state.isResending }.state
        assertTrue(resent.resendStatus is Optional.Empty)
        assertTrue(firstOtp != stub.otps.getValue(otp.paymentId))

        // Submitting the OTP the stub currently holds completes the payment with "00".
        dispatch(Command.OtpAction(OtpAction.ProcessOtp(stub.otps.getValue(otp.paymentId), false)))
        val result = awaitView<PaymentScreen.ResultState>().state
        assertEquals("00" to true, result.responseCode to result.isSuccessful)
    }

    @Test
    fun threeDSecureIsPolledUntilConfirmedOrUntilTheBudgetRunsOut() {
        startAndChoose(amountCents = 5003)
        pay()
        val visa = awaitView<PaymentScreen.VisaState>().state
        // Once completeChallenge marks this payment's challenge done, the first status check
        // confirms it.
        stub.completeChallenge(visa.paymentId)
        dispatch(Command.Visa(VisaAction.CheckVisaStatus(visa.cardinalInfo)))
        val approved = awaitView<PaymentScreen.ResultState>().state
        assertEquals("00" to true, approved.responseCode to approved.isSuccessful)

        // This reference is never confirmed, so the check polls until the budget is spent.
        // timeRemaining counts down in milliseconds and still shows polling at 5000, then the
        // payment ends with "T1".
        startAndChoose(amountCents = 5003, reference = "ref-never-confirmed")
        pay()
        val unconfirmed = awaitView<PaymentScreen.VisaState>().state
        dispatch(Command.Visa(VisaAction.CheckVisaStatus(unconfirmed.cardinalInfo)))
        val polled = awaitView<PaymentScreen.VisaState> { it.state.timeRemaining == 5000L }.state
        assertTrue(polled.isPolling)
        val failed = awaitView<PaymentScreen.ResultState>().state
        assertEquals("T1" to false, failed.responseCode to failed.isSuccessful)
        // one status check for each 5 s step of the 60 s budget but the last
        val paths = List(stub.server.requestCount) { stub.server.takeRequest().path!! }
        assertEquals(11, paths.count { it.endsWith("paymentId=${unconfirmed.paymentId}") })
    }

    @Test
    fun walletRefusesBadCredentialsAndShowsTheWalletForGoodOnes() {
        startAndChoose()
        // Reset opens the wallet on its credentials page.
        dispatch(Command.Login(WalletAction.Reset))
        assertEquals(WalletInputState.Auth, awaitView<PaymentScreen.WalletState>().state.inputState)

        // A wrong password keeps the Auth page and sets invalidCredential. The right one moves to
        // Card with the wallet loaded and the flag cleared.
        dispatch(Command.Login(WalletAction.ProcessCredentials(Credentials("customer@example.com", "nope"))))
        val refused = awaitView<PaymentScreen.WalletState> { it.state.invalidCredential }.state
        assertEquals(WalletInputState.Auth, refused.inputState)

        dispatch(Command.Login(WalletAction.ProcessCredentials(Credentials("customer@example.com", "wallet-pass"))))
        val loaded = awaitView<PaymentScreen.WalletState> { it.state.inputState == WalletInputState.Card }.state
        assertFalse(loaded.invalidCredential)
        assertTrue(loaded.wallet is Optional.Value)
    }

    @Test
    fun ussdCodeIsPendingUntilPaidThenSucceeds() {
        startAndChoose(reference = "ref-ussd")
        dispatch(Command.UssdCodeAction(UssdAction.Start))
        // The list begins with a "Select a Bank" entry, so the transfer uses banks[1].
        val banks = (awaitView<PaymentScreen.UssdCodeState> { it.state.banks is Optional.Value }.state.banks as Optional.Value).value
        assertEquals("Select a Bank", banks.first().name)

        dispatch(Command.UssdCodeAction(UssdAction.GetUssd(banks[1], UssdRequest(5000, "0", "566", "ref-ussd", banks[1].code))))
        val ussd = awaitView<PaymentScreen.UssdCodeState> { it.state.ussd is Optional.Value }.state.ussd as Optional.Value
        // The short code shown must be the one the stub generated for this reference.
        assertEquals(stub.transactions.getValue("ref-ussd").ussd!!["bankShortCode"], ussd.value.bankShortCode)

        val request = ConfirmRequest(5000, "MX1007", "ref-ussd")
        // A poll before stub.pay yields a pending message. After payment the poll ends on a USSD
        // result screen with "00".
        dispatch(Command.UssdCodeAction(UssdAction.PollUssdStatus(request, true)))
        val pending = awaitView<PaymentScreen.UssdCodeState> { it.state.pollMessage is Optional.Value }.state
        assertTrue((pending.pollMessage as Optional.Value).value.contains("still pending"))

        stub.pay("ref-ussd")
        dispatch(Command.UssdCodeAction(UssdAction.PollUssdStatus(request, false)))
        val result = awaitView<PaymentScreen.ResultState>().state
        assertEquals(Triple("00", true, PaymentChannel.USSD), Triple(result.responseCode, result.isSuccessful, result.channel))
    }

    @Test
    fun ussdPollingStopsWhenTheCustomerLeavesOrThePaymentEnds() {
        startAndChoose(reference = "ref-leave")
        val request = ConfirmRequest(5000, "MX1007", "ref-leave")
        // Runs once for each way of leaving: choosing again from the options, then cancelling.
        for (leave in listOf(PaymentAction.ChooseOption(awaitView<PaymentScreen.OptionsState>().options), PaymentAction.Cancel)) {
            dispatch(Command.UssdCodeAction(UssdAction.Start))
            awaitView<PaymentScreen.UssdCodeState> { it.state.banks is Optional.Value }
            dispatch(Command.UssdCodeAction(UssdAction.PollUssdStatus(request, true)))
            // pollTimer is set while the status is polled and must be cleared by leaving, so no
            // poll outlives the USSD screen.
            awaitMain { flows.ussd.value.pollTimer != null }
            store.dispatch(leave)
            awaitMain { flows.ussd.value.pollTimer == null }
        }
    }

    @Test
    fun qrCodeIsGeneratedShownAndConfirmedOncePaid() {
        startAndChoose(reference = "ref-qr")
        dispatch(Command.QrCodeAction(QrCodeAction.Start))
        // The QR shown carries the raw data the stub generated for this reference.
        val qr = awaitView<PaymentScreen.QrCodeState> { it.state.qrCode is Optional.Value }.state.qrCode as Optional.Value
        assertEquals(stub.transactions.getValue("ref-qr").qr!!["rawQRData"], qr.value.rawQRData)

        stub.pay("ref-qr")
        // After stub.pay, Confirm ends on a successful result.
        dispatch(Command.QrCodeAction(QrCodeAction.Confirm(ConfirmRequest(5000, "MX1007", "ref-qr"), false)))
        val result = awaitView<PaymentScreen.ResultState>().state
        assertEquals("00" to true, result.responseCode to result.isSuccessful)
    }

    @Test
    fun cancelAndDismissEndThePayment() {
        startAndChoose()
        store.dispatch(PaymentAction.Cancel)
        // Cancel ends with CANCELLED and Dismiss with COMPLETED. Each wait lasts until the status
        // leaves ONGOING.
        assertEquals(PaymentStatus.CANCELLED, await { it.paymentState != PaymentStatus.ONGOING }.paymentState)

        startAndChoose()
        store.dispatch(PaymentAction.Dismiss)
        assertEquals(PaymentStatus.COMPLETED, await { it.paymentState != PaymentStatus.ONGOING }.paymentState)
    }
}
