/*
 * Immutable wallet-payment state, a PaymentState holding loading, credential validity, input step,
 * wallet and auth error.
 */
package app.payment.state

import wallet.Wallet

/**
 * Starts at the Auth input step.
 */
data class VerveWalletState(
    val loading: LoadingState = LoadingState.NotLoading,
    val invalidCredential: Boolean = false,
    val inputState: WalletInputState = WalletInputState.Auth,
    val wallet: Optional<Wallet> = Optional.Empty(),
    val errorAuthenticating: Optional<String> = Optional.Empty()
) : PaymentState()
