/*
 * Turns each payment action and the current AppState into a new AppState plus an optional deferred
 * effect, acting as the reducer for a payment flow whose side work is reached through
 * PaymentFlowManager. Before any branch runs, it cancels the manager's job and the QR and USSD
 * polling, so each dispatched action stops background work left by earlier ones. Option commands
 * go to a per-method branch. That branch takes the matching sub-state out of currentView, builds a
 * new sub-state and effect, and folds them back into AppState. Effects are returned rather than
 * run, so the caller decides when to invoke them.
 */
package app.payment.flow

import app.payment.state.AppState
import app.payment.state.CardAction
import app.payment.state.CardState
import app.payment.state.Command
import app.payment.state.LoadingState
import app.payment.state.Optional
import app.payment.state.OtpAction
import app.payment.state.OtpState
import app.payment.state.WalletAction
import app.payment.state.InputState
import app.payment.state.PaymentAction
import app.payment.state.PaymentScreen
import app.payment.state.PaymentStatus
import app.payment.state.QrCodeAction
import app.payment.state.QrCodeState
import app.payment.state.UssdAction
import app.payment.state.UssdCodeState
import app.payment.state.VisaAction
import app.payment.state.VisaState
import app.payment.state.VerveWalletState
import app.payment.state.WalletResult
import app.payment.state.WalletInputState
import app.service.ServiceFactory

/**
 * Implements the two-argument function type directly, so an instance can be passed wherever that
 * function type is expected and called like a function. The receiver is the only state it holds;
 * everything else arrives through the arguments.
 */
class PaymentReducer(private val receiver: PaymentFlowManager) :
    (AppState, PaymentAction) -> Pair<AppState, (() -> Unit)?> {
        /**
         * Returns the new state first and the effect second; a null effect means the action is a
         * pure state change. Effects such as MerchantInfoLoader or CardAuthStarter are built here
         * with the objects they need, but none is called inside invoke.
         */
        override fun invoke(
            state: AppState,
            action: PaymentAction
        ): Pair<AppState, (() -> Unit)?> {
            // Cancel previous listening job
            receiver.job?.cancel()
            // Clearing the reference after cancelling means the next call finds no job to cancel
            // until something assigns a new one.
            receiver.job = null

            // reset qr and ussd
            receiver.qr.value.cancelPolling()
            // Both pollers are stopped on every action, even actions that come from the QR or USSD
            // screens themselves. Any polling that should go on has to be started again by the
            // effect this call returns.
            receiver.ussd.value.cancelPolling()

            // The when is the return value, so the compiler requires a branch for every
            // PaymentAction subtype. ErrorLoadingOptions stops loading and sets the error but
            // keeps the current view. ChooseOption clears the error and shows the options screen.
            // ShowPaymentResult clears the error and shows the result screen. Cancel and Dismiss
            // change only paymentState and leave loading, error and view as they were.
            return when (action) {
                is PaymentAction.Start -> Pair(
                    state.copy(loading = LoadingState.IsLoading("Retrieving payment options...")),
                    MerchantInfoLoader(receiver)
                )
                is PaymentAction.Cancel -> Pair(state.copy(paymentState = PaymentStatus.CANCELLED), null)
                is PaymentAction.Dismiss -> Pair(state.copy(paymentState = PaymentStatus.COMPLETED), null)
                is PaymentAction.ProcessSelectedOption -> when (val option = action.option) {

                    is Command.CardAction -> {
                        val screen = state.currentView
                        // The card sub-state is found only when currentView holds a value and that
                        // value is the card screen. An empty view or any other screen gives null.
                        val current = if (screen is Optional.Value) (screen.value as? PaymentScreen.CardState)?.state else null
                        // Only Reset may run without the card screen, because it builds a fresh
                        // CardState. Any other card action that arrives while another screen is
                        // shown is dropped.
                        if (current == null && option.action !is CardAction.Reset)
                            // This return leaves invoke itself, not only the branch, so the state
                            // comes back unchanged with no effect and the merge at the end of the
                            // branch is skipped.
                            return Pair(state, null)

                        // The same card flow both computes the state for the payment actions and
                        // is handed to CardAuthStarter as part of the effect.
                        val cardFlow = receiver.card.value

                        val effects: Pair<CardState, (() -> Unit)?> = when (val cardAction = option.action) {

                            is CardAction.Reset -> Pair(CardState(), null)

                            is CardAction.RetrieveCardConfig -> {
                                // The guard above has already rejected a null current for every
                                // action except Reset, so this assertion holds here. It also
                                // smart-casts current to non-null for the copy below.
                                current!!
                                val card = cardAction.card
                                val deviceInfo = cardAction.deviceInfo
                                // Loading, the chosen card and the Card input mode are set before
                                // the starter effect runs, so the state already reads
                                // "Processing..." while the effect is pending.
                                val newState = current.copy(
                                    loading = LoadingState.IsLoading("Processing..."),
                                    card = Optional.Value(card),
                                    inputState = InputState.Card
                                )
                                Pair(newState, CardAuthStarter(cardFlow, card, deviceInfo))
                            }

                            is CardAction.ProcessCardConfig -> {
                                current!!
                                throw NullPointerException()
                            }

                            is CardAction.ProcessPayment ->
                                cardFlow.processPayment(
                                    current!!,
                                    cardAction.card,
                                    cardAction.deviceInfo
                                )

                            is CardAction.ProcessedPaymentResult ->
                                cardFlow.processPaymentResult(
                                    current!!,
                                    cardAction.result
                                )
                        }
                        // The card sub-state's loading and error are copied into AppState, so
                        // after any card action that reaches this point, AppState's loading and
                        // error match the card screen. currentView is wrapped again even if it was
                        // already the card screen.
                        val (newCurrent, newEffect) = effects

                        Pair(
                            state.copy(
                                loading = newCurrent.loading,
                                error = newCurrent.error,
                                currentView = Optional.Value(PaymentScreen.CardState(newCurrent))
                            ),
                            newEffect
                        )
                    }

                    is Command.Login -> {
                        val screen = state.currentView
                        // Same lookup as the card branch: null unless currentView holds the wallet
                        // screen.
                        val current = if (screen is Optional.Value) (screen.value as? PaymentScreen.WalletState)?.state else null
                        // Only Reset may run without the wallet screen. EnterCredentials builds a
                        // fresh VerveWalletState and never reads current, but it is still dropped
                        // unless the wallet screen is showing.
                        if (current == null && option.action !is WalletAction.Reset)
                            return Pair(state, null)

                        val walletFlow = receiver.wallet.value

                        // ProcessPayment and ProcessedPaymentResult are handed to the wallet flow,
                        // which returns the same kind of state-and-effect pair that the inline
                        // branches build.
                        val effects: Pair<VerveWalletState, (() -> Unit)?> = when (val walletAction = option.action) {
                            is WalletAction.EnterCredentials -> Pair(VerveWalletState(), null)

                            is WalletAction.ProcessCredentials -> {
                                current!!
                                // The authenticator captures the credentials now. The new state
                                // clears invalidCredential and errorAuthenticating, so an earlier
                                // failure is not shown while this attempt is loading.
                                val authenticator = WalletAuthenticator(walletFlow, walletAction.credentials)
                                val newState = current.copy(
                                    loading = LoadingState.IsLoading("Authenticating..."),
                                    invalidCredential = false,
                                    errorAuthenticating = Optional.Empty()
                                )
                                Pair(newState, authenticator)
                            }

                            is WalletAction.ProcessedCredentialResult -> {
                                current!!
                                val result = walletAction.result
                                // Only Success moves to the Card page and carries the wallet. Starting
                                // and Cancelled both return to the Auth page and differ only in the
                                // invalidCredential flag and the error message.
                                val hasCard = result is WalletResult.Success
                                // Loading is cleared for every result, and the wallet field is
                                // always replaced, so a wallet held before is dropped on any
                                // result other than Success.
                                val newState = current.copy(
                                    loading = LoadingState.NotLoading,
                                    invalidCredential = result is WalletResult.Starting,
                                    inputState = if (hasCard) WalletInputState.Card else WalletInputState.Auth,
                                    wallet = if (result is WalletResult.Success) Optional.Value(result.wallet) else Optional.Empty(),
                                    errorAuthenticating = if (result is WalletResult.Cancelled)
                                        Optional.Value("An error occurred getting wallet cards, please try again")
                                    else
                                        Optional.Empty()
                                )
                                Pair(newState, null)
                            }

                            is WalletAction.Reset -> {
                                // Reset ignores current. If the wallet service already has a
                                // wallet loaded, the screen opens directly on Card input with that
                                // wallet and no effect. Otherwise a blank wallet state is shown
                                // and WalletCardLoader is returned as the effect.
                                val store = ServiceFactory.instance.getWalletService()
                                if (store.isLoaded()) {
                                    val newState = VerveWalletState(
                                        inputState = WalletInputState.Card,
                                        wallet = Optional.Value(store.getWallet())
                                    )
                                    Pair(newState, null)
                                } else {
                                    val loader = WalletCardLoader(walletFlow)
                                    Pair(VerveWalletState(), loader)
                                }
                            }

                            is WalletAction.ProcessPayment ->
                                walletFlow.processPayment(
                                    current!!,
                                    walletAction.card,
                                    walletAction.deviceInfo
                                )

                            is WalletAction.ProcessedPaymentResult ->
                                walletFlow.processPaymentResult(
                                    current!!,
                                    walletAction.result
                                )
                        }
                        val (newCurrent, newEffect) = effects

                        // Unlike the card branch, only loading and the view are copied into
                        // AppState. AppState.error keeps whatever value it had before this wallet
                        // action.
                        Pair(
                            state.copy(
                                loading = newCurrent.loading,
                                currentView = Optional.Value(PaymentScreen.WalletState(newCurrent))
                            ),
                            newEffect
                        )
                    }

                    is Command.QrCodeAction -> {
                        val screen = state.currentView
                        val current = if (screen is Optional.Value) (screen.value as? PaymentScreen.QrCodeState)?.state else null
                        // Only Start may run without the QR screen. Generate builds a new
                        // QrCodeState without reading current, but it is still dropped when
                        // another screen is shown.
                        if (current == null && option.action !is QrCodeAction.Start)
                            return Pair(state, null)

                        // This is the same object whose polling was cancelled at the top of
                        // invoke.
                        val qrFlow = receiver.qr.value

                        val effects: Pair<QrCodeState, (() -> Unit)?> = when (val qrAction = option.action) {
                            is QrCodeAction.Start -> {
                                val cache = ServiceFactory.instance.getUssdQrService()
                                // A QR result already held by the USSD/QR service is shown at once
                                // with no effect. Without one, a default QrCodeState is shown and
                                // QrCodeLoader is returned.
                                if (cache.hasQrResult()) {
                                    val qrCode = cache.getQrResult()
                                    val newState = QrCodeState(
                                        qrCode = Optional.Value(qrCode),
                                        loading = LoadingState.NotLoading,
                                        polling = false
                                    )
                                    Pair(newState, null)
                                } else {
                                    val newState = QrCodeState()
                                    Pair(newState, QrCodeLoader(qrFlow))
                                }
                            }

                            is QrCodeAction.Generate -> {
                                val paymentInfo = qrAction.paymentInfo
                                val cache = ServiceFactory.instance.getUssdQrService()
                                // A fresh QrCodeState replaces the current one. Every field not
                                // named here, including any earlier QR code, error or poll
                                // message, takes the QrCodeState default.
                                val newState = QrCodeState(loading = LoadingState.IsLoading("Generating QR Code..."))
                                // The request starter receives the same service instance that
                                // Start reads its cached result from, along with the payment info.
                                Pair(newState, QrCodeRequestStarter(qrFlow, cache, paymentInfo))
                            }

                            is QrCodeAction.Confirm -> {
                                current!!
                                val request = qrAction.request
                                val poll = qrAction.poll
                                // Only the QR code carries over from current. pollMessage is
                                // emptied explicitly, other unnamed fields take defaults, and
                                // wasManualPoll records the poll flag of this confirm.
                                val newState = QrCodeState(
                                    qrCode = current.qrCode,
                                    loading = LoadingState.NotLoading,
                                    polling = true,
                                    wasManualPoll = poll,
                                    pollMessage = Optional.Empty()
                                )
                                // A poll of true returns PaymentStatusPoller and false returns
                                // PaymentConfirmer. Both get the same flow and request, and the
                                // state differs only in wasManualPoll.
                                if (poll) {
                                    Pair(newState, PaymentStatusPoller(qrFlow, request))
                                } else {
                                    Pair(newState, PaymentConfirmer(qrFlow, request))
                                }
                            }

                            is QrCodeAction.ShowQrCode -> {
                                current!!
                                // The QR code and other fields stay as they were; loading and
                                // polling are switched off because a code is now shown.
                                val newState = current.copy(
                                    qrCode = Optional.Value(qrAction.qrCode),
                                    loading = LoadingState.NotLoading,
                                    polling = false
                                )
                                Pair(newState, null)
                            }

                            is QrCodeAction.ShowError -> {
                                current!!
                                // The QR code is kept, and the error set here reaches
                                // AppState.error through the merge below.
                                val newState = current.copy(
                                    loading = LoadingState.NotLoading,
                                    polling = false,
                                    error = Optional.Value(qrAction.error)
                                )
                                Pair(newState, null)
                            }

                            is QrCodeAction.ProcessedPaymentResult ->
                                qrFlow.processPaymentResult(current!!, qrAction.result)

                            is QrCodeAction.ShowMessage -> {
                                current!!
                                // ShowMessage leaves loading and polling untouched; it only stores
                                // the message and clears wasManualPoll.
                                val newState = current.copy(
                                    wasManualPoll = false,
                                    pollMessage = Optional.Value(qrAction.message)
                                )
                                Pair(newState, null)
                            }
                        }
                        val (newCurrent, newEffect) = effects

                        // As in the card branch, loading and error come from the QR sub-state.
                        // After ShowError, for example, AppState.error holds the QR error and
                        // loading is NotLoading.
                        Pair(
                            state.copy(
                                loading = newCurrent.loading,
                                error = newCurrent.error,
                                currentView = Optional.Value(PaymentScreen.QrCodeState(newCurrent))
                            ),
                            newEffect
                        )
                    }

                    is Command.UssdCodeAction -> {
                        val screen = state.currentView
                        val current = if (screen is Optional.Value) (screen.value as? PaymentScreen.UssdCodeState)?.state else null
                        // Only Start may run without the USSD screen. RetrieveIssuers builds a
                        // fresh state and never reads current, but it is still dropped when
                        // another screen is shown.
                        if (current == null && option.action !is UssdAction.Start)
                            return Pair(state, null)

                        val ussdFlow = receiver.ussd.value

                        val effects: Pair<UssdCodeState, (() -> Unit)?> = when (val ussdAction = option.action) {
                            is UssdAction.Start -> {
                                val cache = ServiceFactory.instance.getUssdQrService()
                                // Banks already held by the service are shown with no effect.
                                // Otherwise UssdBanksLoader is returned with an empty state.
                                if (cache.hasBanks()) {
                                    val banks = cache.getBanks()
                                    Pair(UssdCodeState(banks = Optional.Value(banks)), null)
                                } else {
                                    val newState = UssdCodeState()
                                    Pair(newState, UssdBanksLoader(ussdFlow))
                                }
                            }

                            is UssdAction.RetrieveIssuers -> {
                                val cache = ServiceFactory.instance.getUssdQrService()
                                // RetrieveIssuers replaces the whole USSD state, so banks, ussd
                                // and the other unnamed fields revert to UssdCodeState defaults.
                                // Only the error is cleared explicitly and issuersLoading set.
                                val newState = UssdCodeState(
                                    error = Optional.Empty(),
                                    issuersLoading = LoadingState.IsLoading("Retrieving Issuers...")
                                )
                                Pair(newState, IssuersLoader(ussdFlow, cache))
                            }

                            is UssdAction.GetUssd -> {
                                current!!
                                val bank = ussdAction.bank
                                val paymentInfo = ussdAction.paymentInfo
                                val cache = ServiceFactory.instance.getUssdQrService()
                                // GetUssd copies current, so the bank list stays. It clears the
                                // error and sets codeLoading, while issuersLoading keeps its old
                                // value.
                                val newState = current.copy(
                                    error = Optional.Empty(),
                                    codeLoading = LoadingState.IsLoading("Generating USSD Code...")
                                )
                                Pair(newState, UssdCodeGenerator(ussdFlow, cache, bank, paymentInfo))
                            }

                            is UssdAction.PollUssdStatus -> {
                                current!!
                                val request = ussdAction.confirmRequest
                                val poll = ussdAction.isUserTriggered
                                // Both loading flags are cleared, so neither drives
                                // AppState.loading while polling. polling and wasManualPoll are
                                // set the same way as in the QR Confirm branch.
                                val newState = current.copy(
                                    error = Optional.Empty(),
                                    polling = true,
                                    wasManualPoll = poll,
                                    pollMessage = Optional.Empty(),
                                    issuersLoading = LoadingState.NotLoading,
                                    codeLoading = LoadingState.NotLoading
                                )
                                // isUserTriggered true selects PaymentStatusPoller and false
                                // selects PaymentConfirmer, mirroring the QR poll flag.
                                if (poll) {
                                    Pair(newState, PaymentStatusPoller(ussdFlow, request))
                                } else {
                                    Pair(newState, PaymentConfirmer(ussdFlow, request))
                                }
                            }

                            is UssdAction.UssdStatusResult ->
                                ussdFlow.processPaymentResult(current!!, ussdAction.result)

                            is UssdAction.ShowBanks -> {
                                current!!
                                // Only issuersLoading is cleared; a pending codeLoading is left as
                                // it was.
                                val newState = current.copy(
                                    banks = Optional.Value(ussdAction.banks),
                                    issuersLoading = LoadingState.NotLoading
                                )
                                Pair(newState, null)
                            }

                            is UssdAction.ShowUssd -> {
                                current!!
                                // Only codeLoading is cleared; issuersLoading is left as it was.
                                val newState = current.copy(
                                    ussd = Optional.Value(ussdAction.ussd),
                                    codeLoading = LoadingState.NotLoading
                                )
                                Pair(newState, null)
                            }

                            is UssdAction.ShowBanksError -> {
                                // ShowBanksError and ShowUssdError produce the same state change;
                                // only the action type differs.
                                current!!
                                // Because both loading flags become NotLoading, the merged
                                // AppState.loading is NotLoading after either error action, and
                                // AppState.error takes the new error.
                                val newState = current.copy(
                                    error = Optional.Value(ussdAction.error),
                                    polling = false,
                                    issuersLoading = LoadingState.NotLoading,
                                    codeLoading = LoadingState.NotLoading
                                )
                                Pair(newState, null)
                            }

                            is UssdAction.ShowUssdError -> {
                                current!!
                                val newState = current.copy(
                                    error = Optional.Value(ussdAction.error),
                                    polling = false,
                                    issuersLoading = LoadingState.NotLoading,
                                    codeLoading = LoadingState.NotLoading
                                )
                                Pair(newState, null)
                            }

                            is UssdAction.PollStatusMessage -> {
                                current!!
                                // Same as the QR ShowMessage branch: loading flags and polling are
                                // untouched, and only the message and wasManualPoll change.
                                val newState = current.copy(
                                    wasManualPoll = false,
                                    pollMessage = Optional.Value(ussdAction.msg)
                                )
                                Pair(newState, null)
                            }
                        }
                        val (newCurrent, newEffect) = effects

                        // issuer loading takes precedence over code loading
                        val issuersLoading = newCurrent.issuersLoading
                        // For example, issuersLoading IsLoading("Retrieving Issuers...") with
                        // codeLoading IsLoading("Generating USSD Code...") gives the issuers
                        // message. issuersLoading NotLoading with codeLoading loading gives the
                        // code message. Both NotLoading gives NotLoading.
                        val loading = if (issuersLoading !is LoadingState.IsLoading) newCurrent.codeLoading else issuersLoading

                        // The USSD merge copies the error as well as the combined loading value,
                        // like the card and QR branches.
                        Pair(
                            state.copy(
                                loading = loading,
                                error = newCurrent.error,
                                currentView = Optional.Value(PaymentScreen.UssdCodeState(newCurrent))
                            ),
                            newEffect
                        )
                    }

                    is Command.OtpAction -> {
                        val screen = state.currentView
                        // There is no guard here. EnterOtp builds its state from the action alone,
                        // but every other OTP action asserts current with !!, so it needs the OTP
                        // screen to be the current view.
                        val current = if (screen is Optional.Value) (screen.value as? PaymentScreen.OtpPaymentState)?.state else null

                        val otpFlow = receiver.otp.value

                        val effects: Pair<OtpState, (() -> Unit)?> = when (val otpAction = option.action) {
                            is OtpAction.EnterOtp -> {
                                // An empty error string becomes Optional.Empty and any other text
                                // is wrapped. isResending starts false, and resendStatus starts
                                // empty.
                                val newState = OtpState(
                                    otpAction.channel,
                                    LoadingState.NotLoading,
                                    false,
                                    if (otpAction.error.isEmpty()) Optional.Empty() else Optional.Value(otpAction.error),
                                    Optional.Empty(),
                                    otpAction.paymentId,
                                    otpAction.otpMessage,
                                    otpAction.canDisableOtp
                                )
                                Pair(newState, null)
                            }

                            is OtpAction.ProcessOtp -> {
                                current!!
                                // The submitter captures current as it was before loading is set,
                                // together with the entered otp and the disableOtp flag.
                                val submitter = OtpSubmitter(otpFlow, current, otpAction.otp, otpAction.disableOtp)
                                // isResending, error and resendStatus are cleared so that an
                                // earlier resend note or error is not shown during the submit.
                                val newState = current.copy(
                                    loading = LoadingState.IsLoading("Authenticating..."),
                                    isResending = false,
                                    error = Optional.Empty(),
                                    resendStatus = Optional.Empty()
                                )
                                Pair(newState, submitter)
                            }

                            is OtpAction.ProcessedOtpResult -> {
                                current!!
                                // A response code of "T1" keeps the OTP state as it is and returns
                                // OtpAuthenticator built from it. Any other code is handed to
                                // otpFlow.resultWithAction with the current channel, which returns
                                // the pair.
                                if (otpAction.result.responseCode == "T1") {
                                    Pair(current, OtpAuthenticator(current, otpFlow))
                                } else {
                                    otpFlow.resultWithAction(current.channel, current, otpAction.result)
                                }
                            }

                            is OtpAction.ResendOtp -> {
                                current!!
                                // ResendOtp takes the paymentId from the action rather than from
                                // current. It sets isResending with loading off, so
                                // AppState.loading is NotLoading while the resend effect runs.
                                val resender = TokenResendAction(otpFlow, otpAction.paymentId)
                                val newState = current.copy(
                                    loading = LoadingState.NotLoading,
                                    isResending = true
                                )
                                Pair(newState, resender)
                            }

                            is OtpAction.ResendError -> {
                                current!!
                                val message = otpAction.error
                                // An empty message clears resendStatus, and a non-empty one is
                                // stored. isResending is reset either way.
                                val newState = current.copy(
                                    loading = LoadingState.NotLoading,
                                    isResending = false,
                                    resendStatus = if (message.isEmpty()) Optional.Empty() else Optional.Value(message)
                                )
                                Pair(newState, null)
                            }
                        }
                        val (newCurrent, newEffect) = effects

                        // Only loading and the view are copied into AppState; AppState.error keeps
                        // its previous value, as in the wallet branch.
                        Pair(
                            state.copy(
                                loading = newCurrent.loading,
                                currentView = Optional.Value(PaymentScreen.OtpPaymentState(newCurrent))
                            ),
                            newEffect
                        )
                    }

                    is Command.Visa -> {
                        val screen = state.currentView
                        // As with OTP there is no guard. Only EnterVisaOTP works without the Visa
                        // screen, and every other Visa action asserts current with !!.
                        val current = if (screen is Optional.Value) (screen.value as? PaymentScreen.VisaState)?.state else null

                        val visaFlow = receiver.visa.value

                        val effects: Pair<VisaState, (() -> Unit)?> = when (val visaAction = option.action) {
                            is VisaAction.EnterVisaOTP -> {
                                // EnterVisaOTP starts in a loading state and returns no effect.
                                // Only ViewLoaded or ViewLoadError clears that loading, both of
                                // which keep the rest of the state.
                                val loading = LoadingState.IsLoading("Processing...")
                                val newState = VisaState(
                                    visaAction.channel,
                                    false,
                                    false,
                                    60000L,
                                    Optional.Empty(),
                                    loading,
                                    visaAction.paymentId,
                                    visaAction.cardinalInfo
                                )
                                Pair(newState, null)
                            }

                            is VisaAction.ViewLoaded -> {
                                current!!
                                Pair(current.copy(loading = LoadingState.NotLoading), null)
                            }

                            is VisaAction.ViewLoadError -> {
                                current!!
                                val newState = current.copy(
                                    errorMessage = Optional.Value("Error loading view"),
                                    loading = LoadingState.NotLoading
                                )
                                Pair(newState, null)
                            }

                            is VisaAction.CheckVisaStatus -> {
                                current!!
                                // Both effects are built on every check, but only the one picked
                                // by the remaining time is returned.
                                val continuePolling = ScheduledRetryAction(visaFlow, current)
                                val stopPolling = PaymentFailureAction(visaFlow, current)
                                // polling runs in 5 second steps until the remaining time is used up
                                val effect = if (current.timeRemaining <= 5000L) stopPolling else continuePolling
                                // timeRemaining drops by 5000 on every check, including the last.
                                // At 10000 the retry effect is chosen and 5000 is stored; at 5000
                                // the failure effect is chosen and 0 is stored. isPolling is set
                                // here, and the check-result branch depends on it.
                                val newState = current.copy(
                                    isPolling = true,
                                    isVerifying = false,
                                    timeRemaining = current.timeRemaining - 5000L,
                                    loading = LoadingState.IsLoading("Authenticating...")
                                )
                                Pair(newState, effect)
                            }

                            is VisaAction.ProcessedVisaCheckResult -> {
                                current!!
                                val result = visaAction.result
                                // Only "T1" while polling leads to another CheckVisaStatus, and
                                // only "T0" while polling leads to ProcessVisa. Any other code, or
                                // any result arriving while isPolling is false, becomes
                                // ProcessedVisaAuthResult.
                                val keepPolling = result.responseCode == "T1"
                                val verify = result.responseCode == "T0"
                                val nextAction = if (keepPolling && current.isPolling) {
                                    PaymentAction.ProcessSelectedOption(Command.Visa(VisaAction.CheckVisaStatus(current.cardinalInfo)))
                                } else if (verify && current.isPolling) {
                                    PaymentAction.ProcessSelectedOption(Command.Visa(VisaAction.ProcessVisa(current.paymentId)))
                                } else {
                                    PaymentAction.ProcessSelectedOption(Command.Visa(VisaAction.ProcessedVisaAuthResult(result)))
                                }
                                // The Visa state is left unchanged. The follow-up action is not
                                // reduced here; it goes to DispatchActionRunnable with the visa
                                // flow, so it only takes effect once the caller runs the returned
                                // effect.
                                Pair(current, DispatchActionRunnable(visaFlow, nextAction))
                            }

                            is VisaAction.ProcessVisa -> {
                                current!!
                                val verifier = VisaVerifier(visaFlow, visaAction.paymentId, current)
                                // Clearing isPolling means a check result that arrives afterwards
                                // falls through to ProcessedVisaAuthResult, whatever its response
                                // code.
                                val newState = current.copy(
                                    isPolling = false,
                                    isVerifying = true,
                                    loading = LoadingState.IsLoading("Authenticating...")
                                )
                                Pair(newState, verifier)
                            }

                            is VisaAction.ProcessedVisaAuthResult ->
                                visaFlow.resultWithAction(current!!.channel, current, visaAction.result)
                        }
                        val (newCurrent, newEffect) = effects

                        // Only loading and the view reach AppState, so the Visa errorMessage set
                        // by ViewLoadError stays inside the Visa screen state and is not copied to
                        // AppState.error.
                        Pair(
                            state.copy(
                                loading = newCurrent.loading,
                                currentView = Optional.Value(PaymentScreen.VisaState(newCurrent))
                            ),
                            newEffect
                        )
                    }
                }
                is PaymentAction.ErrorLoadingOptions -> Pair(
                    state.copy(
                        loading = LoadingState.NotLoading,
                        error = Optional.Value(action.error)
                    ),
                    null
                )
                is PaymentAction.ChooseOption -> Pair(
                    state.copy(
                        loading = LoadingState.NotLoading,
                        error = Optional.Empty(),
                        currentView = Optional.Value(PaymentScreen.OptionsState(action.options))
                    ),
                    null
                )
                is PaymentAction.ShowPaymentResult -> Pair(
                    state.copy(
                        loading = LoadingState.NotLoading,
                        error = Optional.Empty(),
                        currentView = Optional.Value(PaymentScreen.ResultState(action.result))
                    ),
                    null
                )
            }
        }
    }
