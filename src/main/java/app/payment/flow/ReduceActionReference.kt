package app.payment.flow

import app.payment.state.AppAction
import app.payment.state.AppState
import app.payment.state.CardAction
import app.payment.state.CardState
import app.payment.state.Command
import app.payment.state.LoadingState
import app.payment.state.Optional
import app.payment.state.OtpAction
import app.payment.state.OtpState
import app.payment.state.PaymentAction2
import app.payment.state.PaymentChannel
import app.payment.state.PaymentScreen
import app.payment.state.PaymentStatus
import app.payment.state.QrCodeAction
import app.payment.state.QrCodeState
import app.payment.state.UssdAction
import app.payment.state.UssdCodeState
import app.payment.state.VisaAction
import app.payment.state.VisaState
import app.payment.state.WalletPage
import app.payment.state.WalletResult
import app.payment.state.WalletState
import app.payment.store.PaymentStore

/**
 * Reducer entry point. It maps the current AppState and an action to the next state plus an
 * optional effect to run afterwards. It never runs the effect itself; a null effect means the
 * action only changes state.
 */
class ReduceActionReference(private val receiver: Reducer) :
    (AppState, AppAction) -> Pair<AppState, (() -> Unit)?> {
        /**
         * Every action goes through these resets first, including the actions that later return
         * the state unchanged. A previous listening job, and any QR or USSD flow work, does not
         * outlive the next dispatched action.
         */
        override fun invoke(
            state: AppState,
            action: AppAction
        ): Pair<AppState, (() -> Unit)?> {
            // Cancel previous listening job
            receiver.job?.cancel()
            // The job is cleared as well as cancelled, so a later action does not cancel the same
            // job a second time.
            receiver.job = null

            // reset qr and ussd
            receiver.qr.value.reset()
            // QR and USSD are reset on every action, not only on their own commands. Moving to
            // another screen therefore drops their in-progress state.
            receiver.ussd.value.reset()

            // Each Command branch follows the same pattern. It reads the sub-state only if the
            // matching screen is showing, computes a sub-state and effect pair, then writes the
            // sub-state back into screen and copies its loading (and sometimes its error) into the
            // top-level state.
            return when (action) {
                is AppAction.Start -> Pair(
                    state.copy(loading = LoadingState.IsLoading("Retrieving payment options...")),
                    MerchantInfoLoader(receiver)
                )
                is AppAction.Cancel -> Pair(state.copy(status = PaymentStatus.CANCELLED), null)
                is AppAction.Complete -> Pair(state.copy(status = PaymentStatus.COMPLETED), null)
                is AppAction.ProcessSelectedOption -> when (val option = action.option) {

                    is Command.Login -> {
                        // The card sub-state exists only while the Card screen is showing. On any
                        // other screen, current is null.
                        val screen = state.screen
                        val current = if (screen is Optional.Value) (screen.value as? PaymentScreen.Card)?.state else null
                        // Only Reset may start the card flow from another screen. Any other card
                        // action arriving while the Card screen is not showing is dropped, with
                        // state unchanged and no effect.
                        if (current == null && option.action !is CardAction.Reset)
                            return Pair(state, null)

                        // The card flow is read once here so every branch and effect below uses
                        // the same instance.
                        val cardFlow = receiver.card.value

                        val effects: Pair<CardState, (() -> Unit)?> = when (val cardAction = option.action) {

                            is CardAction.Reset -> Pair(CardState(), null)

                            is CardAction.RetrieveCardConfig -> {
                                // Past the guard above, current is non-null for every action
                                // except Reset. The !! asserts that; it throws if that rule is
                                // broken.
                                current!!
                                val card = cardAction.card
                                val deviceInfo = cardAction.deviceInfo
                                // Copying current keeps the rest of the card state and only
                                // records the chosen card, switches to the Card channel and shows
                                // a spinner until the config loader reports back.
                                val newState = current.copy(
                                    loading = LoadingState.IsLoading("Processing..."),
                                    card = Optional.Value(card),
                                    channel = PaymentChannel.Card
                                )
                                Pair(newState, CardConfigLoader(cardFlow, card, deviceInfo))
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
                        // Card is one of the branches that also copies the sub-state's error into
                        // the top-level state. The wallet, OTP and Visa branches leave the
                        // top-level error as it was.
                        val (newCurrent, newEffect) = effects

                        Pair(
                            state.copy(
                                loading = newCurrent.loading,
                                error = newCurrent.error,
                                screen = Optional.Value(PaymentScreen.Card(newCurrent))
                            ),
                            newEffect
                        )
                    }

                    is Command.Start -> {
                        // Same screen guard as the card branch. Here only Reset may enter the
                        // wallet flow from another screen.
                        val screen = state.screen
                        val current = if (screen is Optional.Value) (screen.value as? PaymentScreen.Wallet)?.state else null
                        if (current == null && option.action !is PaymentAction2.Reset)
                            return Pair(state, null)

                        val walletFlow = receiver.wallet.value

                        // EnterCredentials builds a fresh WalletState. Like every non-Reset
                        // action, it is reached only when the Wallet screen is already showing.
                        val effects: Pair<WalletState, (() -> Unit)?> = when (val walletAction = option.action) {
                            is PaymentAction2.EnterCredentials -> Pair(WalletState(), null)

                            is PaymentAction2.ProcessCredentials -> {
                                // A new authentication attempt clears the earlier "no cards" flag
                                // and error message, so stale feedback is not shown during the
                                // spinner.
                                current!!
                                val authenticator = WalletAuthenticator(walletFlow, walletAction.credentials)
                                val newState = current.copy(
                                    loading = LoadingState.IsLoading("Authenticating..."),
                                    noCards = false,
                                    errorMessage = Optional.None()
                                )
                                Pair(newState, authenticator)
                            }

                            is PaymentAction2.ProcessedCredentialResult -> {
                                current!!
                                val result = walletAction.result
                                // Only Success moves to the Card page and carries a card. NoCards
                                // and Error both return to the Auth page and differ only in the
                                // noCards flag and the error message.
                                val hasCard = result is WalletResult.Success
                                val newState = current.copy(
                                    loading = LoadingState.NotLoading,
                                    noCards = result is WalletResult.NoCards,
                                    page = if (hasCard) WalletPage.Card else WalletPage.Auth,
                                    card = if (result is WalletResult.Success) Optional.Value(result.card) else Optional.None(),
                                    errorMessage = if (result is WalletResult.Error)
                                        Optional.Value("An error occurred getting wallet cards, please try again")
                                    else
                                        Optional.None()
                                )
                                Pair(newState, null)
                            }

                            is PaymentAction2.Reset -> {
                                // Reset prefers cached wallet data. If the cache holds a card, the
                                // Card page opens at once with no effect. Otherwise an empty state
                                // is shown and the loader fetches cards.
                                val store = PaymentStore
                                if (store.walletCache().hasCard()) {
                                    val newState = WalletState(
                                        page = WalletPage.Card,
                                        card = Optional.Value(store.walletCache().card())
                                    )
                                    Pair(newState, null)
                                } else {
                                    val loader = WalletCardLoader(walletFlow)
                                    Pair(WalletState(), loader)
                                }
                            }

                            is PaymentAction2.ProcessPayment ->
                                walletFlow.processPayment(
                                    current!!,
                                    walletAction.card,
                                    walletAction.deviceInfo
                                )

                            is PaymentAction2.ProcessedPaymentResult ->
                                walletFlow.processPaymentResult(
                                    current!!,
                                    walletAction.result
                                )
                        }
                        // The wallet branch updates only loading and screen. The top-level error
                        // is not touched here.
                        val (newCurrent, newEffect) = effects

                        Pair(
                            state.copy(
                                loading = newCurrent.loading,
                                screen = Optional.Value(PaymentScreen.Wallet(newCurrent))
                            ),
                            newEffect
                        )
                    }

                    is Command.QrCode -> {
                        // QR guard. Start is the only action accepted when the QR screen is not
                        // showing.
                        val screen = state.screen
                        val current = if (screen is Optional.Value) (screen.value as? PaymentScreen.QrCode)?.state else null
                        if (current == null && option.action !is QrCodeAction.Start)
                            return Pair(state, null)

                        val qrFlow = receiver.qr.value

                        val effects: Pair<QrCodeState, (() -> Unit)?> = when (val qrAction = option.action) {
                            is QrCodeAction.Start -> {
                                // A cached QR code is shown directly with no network effect.
                                // Without one, the loader is scheduled and the state starts empty.
                                val cache = PaymentStore.paymentCache()
                                if (cache.hasQrCode()) {
                                    val qrCode = cache.qrCode()
                                    val newState = QrCodeState(
                                        qrCode = Optional.Value(qrCode),
                                        loading = LoadingState.NotLoading,
                                        isConfirming = false
                                    )
                                    Pair(newState, null)
                                } else {
                                    val newState = QrCodeState()
                                    Pair(newState, QrCodeLoader(qrFlow))
                                }
                            }

                            is QrCodeAction.Generate -> {
                                // Generate builds a fresh QrCodeState rather than copying current,
                                // so any previous code, error or message is dropped. It also does
                                // not read current.
                                val paymentInfo = qrAction.paymentInfo
                                val cache = PaymentStore.paymentCache()
                                val newState = QrCodeState(loading = LoadingState.IsLoading("Generating QR Code..."))
                                Pair(newState, QrCodeGenerator(qrFlow, cache, paymentInfo))
                            }

                            is QrCodeAction.Confirm -> {
                                current!!
                                val request = qrAction.request
                                val poll = qrAction.poll
                                // Confirm keeps only the existing QR code and resets everything
                                // else. The poll flag chooses between repeatedly polling status
                                // and a single confirmation request.
                                val newState = QrCodeState(
                                    qrCode = current.qrCode,
                                    loading = LoadingState.NotLoading,
                                    isConfirming = true,
                                    isPolling = poll,
                                    message = Optional.None()
                                )
                                if (poll) {
                                    Pair(newState, PaymentStatusPoller(qrFlow, request))
                                } else {
                                    Pair(newState, PaymentConfirmer(qrFlow, request))
                                }
                            }

                            is QrCodeAction.ShowQrCode -> {
                                current!!
                                val newState = current.copy(
                                    qrCode = Optional.Value(qrAction.qrCode),
                                    loading = LoadingState.NotLoading,
                                    isConfirming = false
                                )
                                Pair(newState, null)
                            }

                            is QrCodeAction.ShowError -> {
                                current!!
                                val newState = current.copy(
                                    loading = LoadingState.NotLoading,
                                    isConfirming = false,
                                    error = Optional.Value(qrAction.error)
                                )
                                Pair(newState, null)
                            }

                            is QrCodeAction.ProcessedPaymentResult ->
                                qrFlow.processPaymentResult(current!!, qrAction.result)

                            is QrCodeAction.ShowMessage -> {
                                // A message ends polling in the state. The code, error and loading
                                // already set are kept.
                                current!!
                                val newState = current.copy(
                                    isPolling = false,
                                    message = Optional.Value(qrAction.message)
                                )
                                Pair(newState, null)
                            }
                        }
                        // QR copies both its loading and its error up to the top-level state.
                        val (newCurrent, newEffect) = effects

                        Pair(
                            state.copy(
                                loading = newCurrent.loading,
                                error = newCurrent.error,
                                screen = Optional.Value(PaymentScreen.QrCode(newCurrent))
                            ),
                            newEffect
                        )
                    }

                    is Command.Ussd -> {
                        // USSD guard. Start is the only action accepted when the USSD screen is
                        // not showing.
                        val screen = state.screen
                        val current = if (screen is Optional.Value) (screen.value as? PaymentScreen.Ussd)?.state else null
                        if (current == null && option.action !is UssdAction.Start)
                            return Pair(state, null)

                        val ussdFlow = receiver.ussd.value

                        val effects: Pair<UssdCodeState, (() -> Unit)?> = when (val ussdAction = option.action) {
                            is UssdAction.Start -> {
                                // Cached banks are shown directly. Otherwise an empty state is
                                // shown and the bank loader runs.
                                val cache = PaymentStore.paymentCache()
                                if (cache.hasBanks()) {
                                    val banks = cache.banks()
                                    Pair(UssdCodeState(banks = Optional.Value(banks)), null)
                                } else {
                                    val newState = UssdCodeState()
                                    Pair(newState, UssdBanksLoader(ussdFlow))
                                }
                            }

                            is UssdAction.RetrieveIssuers -> {
                                // RetrieveIssuers also builds a fresh state, so banks, code and
                                // messages already shown are dropped while issuers load.
                                val cache = PaymentStore.paymentCache()
                                val newState = UssdCodeState(
                                    error = Optional.None(),
                                    issuersLoading = LoadingState.IsLoading("Retrieving Issuers...")
                                )
                                Pair(newState, IssuersLoader(ussdFlow, cache))
                            }

                            is UssdAction.Generate -> {
                                current!!
                                val bank = ussdAction.bank
                                val paymentInfo = ussdAction.paymentInfo
                                val cache = PaymentStore.paymentCache()
                                val newState = current.copy(
                                    error = Optional.None(),
                                    codeLoading = LoadingState.IsLoading("Generating USSD Code...")
                                )
                                Pair(newState, UssdCodeGenerator(ussdFlow, cache, bank, paymentInfo))
                            }

                            is UssdAction.Confirm -> {
                                current!!
                                val request = ussdAction.request
                                val poll = ussdAction.poll
                                // Confirm clears both spinners and any error or message. While
                                // confirming, the confirm flags drive the screen rather than a
                                // loading indicator.
                                val newState = current.copy(
                                    error = Optional.None(),
                                    isConfirming = true,
                                    isPolling = poll,
                                    message = Optional.None(),
                                    issuersLoading = LoadingState.NotLoading,
                                    codeLoading = LoadingState.NotLoading
                                )
                                if (poll) {
                                    Pair(newState, PaymentStatusPoller(ussdFlow, request))
                                } else {
                                    Pair(newState, PaymentConfirmer(ussdFlow, request))
                                }
                            }

                            is UssdAction.ProcessedPaymentResult ->
                                ussdFlow.processPaymentResult(current!!, ussdAction.result)

                            is UssdAction.ShowBanks -> {
                                current!!
                                val newState = current.copy(
                                    banks = Optional.Value(ussdAction.banks),
                                    issuersLoading = LoadingState.NotLoading
                                )
                                Pair(newState, null)
                            }

                            is UssdAction.ShowUssdCode -> {
                                current!!
                                val newState = current.copy(
                                    ussdCode = Optional.Value(ussdAction.ussdCode),
                                    codeLoading = LoadingState.NotLoading
                                )
                                Pair(newState, null)
                            }

                            is UssdAction.ShowGenericError -> {
                                // ShowGenericError and ShowError produce the same state change;
                                // only the action type differs.
                                current!!
                                val newState = current.copy(
                                    error = Optional.Value(ussdAction.error),
                                    isConfirming = false,
                                    issuersLoading = LoadingState.NotLoading,
                                    codeLoading = LoadingState.NotLoading
                                )
                                Pair(newState, null)
                            }

                            is UssdAction.ShowError -> {
                                current!!
                                val newState = current.copy(
                                    error = Optional.Value(ussdAction.error),
                                    isConfirming = false,
                                    issuersLoading = LoadingState.NotLoading,
                                    codeLoading = LoadingState.NotLoading
                                )
                                Pair(newState, null)
                            }

                            is UssdAction.ShowMessage -> {
                                current!!
                                val newState = current.copy(
                                    isPolling = false,
                                    message = Optional.Value(ussdAction.message)
                                )
                                Pair(newState, null)
                            }
                        }
                        val (newCurrent, newEffect) = effects

                        // issuer loading takes precedence over code loading
                        val issuersLoading = newCurrent.issuersLoading
                        // The USSD state has two loading fields but the top-level state has one.
                        // For example, with issuers IsLoading("Retrieving Issuers...") and code
                        // IsLoading("Generating USSD Code..."), the issuers text is shown. The
                        // code loading is used only when issuers are not loading.
                        val loading = if (issuersLoading !is LoadingState.IsLoading) newCurrent.codeLoading else issuersLoading

                        Pair(
                            state.copy(
                                loading = loading,
                                error = newCurrent.error,
                                screen = Optional.Value(PaymentScreen.Ussd(newCurrent))
                            ),
                            newEffect
                        )
                    }

                    is Command.Otp -> {
                        // The OTP branch has no screen guard. Initialize builds the state from
                        // scratch. Every other OTP action needs the OTP screen to be showing, or
                        // its !! throws.
                        val screen = state.screen
                        val current = if (screen is Optional.Value) (screen.value as? PaymentScreen.Otp)?.state else null

                        val otpFlow = receiver.otp.value

                        val effects: Pair<OtpState, (() -> Unit)?> = when (val otpAction = option.action) {
                            is OtpAction.Initialize -> {
                                // An empty message from Initialize is stored as None, so an empty
                                // string is never shown as a message.
                                val newState = OtpState(
                                    otpAction.transaction,
                                    LoadingState.NotLoading,
                                    false,
                                    if (otpAction.message.isEmpty()) Optional.None() else Optional.Value(otpAction.message),
                                    Optional.None(),
                                    otpAction.otpLength,
                                    otpAction.phoneNumber,
                                    otpAction.canResend
                                )
                                Pair(newState, null)
                            }

                            is OtpAction.SubmitOtp -> {
                                current!!
                                // The submitter captures current before the copy below, so it sees
                                // the state as it was before the spinner was set.
                                val submitter = OtpSubmitter(otpFlow, current, otpAction.otp, otpAction.isRetry)
                                val newState = current.copy(
                                    loading = LoadingState.IsLoading("Authenticating..."),
                                    isResending = false,
                                    message = Optional.None(),
                                    errorMessage = Optional.None()
                                )
                                Pair(newState, submitter)
                            }

                            is OtpAction.ProcessedOtpResult -> {
                                current!!
                                // Response code "T1" keeps the state unchanged and starts a
                                // further authentication step. Any other code is passed to the OTP
                                // flow to produce the final state.
                                if (otpAction.result.responseCode == "T1") {
                                    Pair(current, OtpAuthenticator(current, otpFlow))
                                } else {
                                    otpFlow.processResult(current.transaction, current, otpAction.result)
                                }
                            }

                            is OtpAction.ResendOtp -> {
                                current!!
                                val resender = OtpResender(otpFlow, otpAction.reference)
                                // Resending shows no spinner. isResending is the only progress
                                // signal for it.
                                val newState = current.copy(
                                    loading = LoadingState.NotLoading,
                                    isResending = true
                                )
                                Pair(newState, resender)
                            }

                            is OtpAction.ShowError -> {
                                current!!
                                val message = otpAction.message
                                val newState = current.copy(
                                    loading = LoadingState.NotLoading,
                                    isResending = false,
                                    errorMessage = if (message.isEmpty()) Optional.None() else Optional.Value(message)
                                )
                                Pair(newState, null)
                            }
                        }
                        val (newCurrent, newEffect) = effects

                        Pair(
                            state.copy(
                                loading = newCurrent.loading,
                                screen = Optional.Value(PaymentScreen.Otp(newCurrent))
                            ),
                            newEffect
                        )
                    }

                    is Command.Visa -> {
                        val screen = state.screen
                        val current = if (screen is Optional.Value) (screen.value as? PaymentScreen.Visa)?.state else null

                        val visaFlow = receiver.visa.value

                        val effects: Pair<VisaState, (() -> Unit)?> = when (val visaAction = option.action) {
                            is VisaAction.Initialize -> {
                                val loading = LoadingState.IsLoading("Processing...")
                                // Visa starts with a 60000 ms budget, no polling and no verifying,
                                // a spinner until ViewLoaded or ViewLoadError, and the retry count
                                // from the action.
                                val newState = VisaState(
                                    visaAction.transaction,
                                    false,
                                    false,
                                    60000L,
                                    Optional.None(),
                                    loading,
                                    visaAction.retryCount,
                                    null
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

                            is VisaAction.Poll -> {
                                current!!
                                // Both effects are built from current, before the remaining time
                                // is reduced below.
                                val continuePolling = VisaStatusPoller(visaFlow, current)
                                val stopPolling = VisaTimeoutHandler(visaFlow, current)
                                // polling runs in 5 second steps until the remaining time is used up
                                val effect = if (current.timeRemaining <= 5000L) stopPolling else continuePolling
                                val newState = current.copy(
                                    isPolling = true,
                                    isVerifying = false,
                                    timeRemaining = current.timeRemaining - 5000L,
                                    loading = LoadingState.IsLoading("Authenticating...")
                                )
                                Pair(newState, effect)
                            }

                            is VisaAction.ProcessedStatus -> {
                                current!!
                                val result = visaAction.result
                                // "T1" means poll again and "T0" means verify. Both apply only
                                // while isPolling is set; any other code, or either code when not
                                // polling, goes to ProcessResult.
                                val keepPolling = result.responseCode == "T1"
                                val verify = result.responseCode == "T0"
                                val nextAction = if (keepPolling && current.isPolling) {
                                    AppAction.ProcessSelectedOption(Command.Visa(VisaAction.Poll(null)))
                                } else if (verify && current.isPolling) {
                                    AppAction.ProcessSelectedOption(Command.Visa(VisaAction.Verify(current.retryCount)))
                                } else {
                                    AppAction.ProcessSelectedOption(Command.Visa(VisaAction.ProcessResult(result)))
                                }
                                // The state is unchanged here. The follow-up is sent as a new
                                // action through the dispatcher, so it passes through the reducer
                                // and its reset steps again.
                                Pair(current, ActionDispatcher(visaFlow, nextAction))
                            }

                            is VisaAction.Verify -> {
                                current!!
                                val verifier = VisaVerifier(visaFlow, visaAction.retryCount, current)
                                // Verifying and polling are exclusive. Entering verify turns
                                // polling off, so a later "T1" or "T0" status leads to
                                // ProcessResult instead of looping.
                                val newState = current.copy(
                                    isPolling = false,
                                    isVerifying = true,
                                    loading = LoadingState.IsLoading("Authenticating...")
                                )
                                Pair(newState, verifier)
                            }

                            is VisaAction.ProcessResult ->
                                visaFlow.processResult(current!!.transaction, current, visaAction.result)
                        }
                        // Visa updates only loading and screen. An errorMessage stays inside the
                        // Visa state and is not copied to the top-level error.
                        val (newCurrent, newEffect) = effects

                        Pair(
                            state.copy(
                                loading = newCurrent.loading,
                                screen = Optional.Value(PaymentScreen.Visa(newCurrent))
                            ),
                            newEffect
                        )
                    }
                }
                is AppAction.ShowError -> Pair(
                    state.copy(
                        loading = LoadingState.NotLoading,
                        error = Optional.Value(action.error)
                    ),
                    null
                )
                is AppAction.ShowPaymentOptions -> Pair(
                    state.copy(
                        loading = LoadingState.NotLoading,
                        error = Optional.None(),
                        screen = Optional.Value(PaymentScreen.Options(action.options))
                    ),
                    null
                )
                is AppAction.ShowResult -> Pair(
                    state.copy(
                        loading = LoadingState.NotLoading,
                        error = Optional.None(),
                        screen = Optional.Value(PaymentScreen.Result(action.result))
                    ),
                    null
                )
            }
        }
    }
