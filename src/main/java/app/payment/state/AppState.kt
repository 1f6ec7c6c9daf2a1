package app.payment.state

import s2.PaymentInfo
import u2.PaymentOptions

data class AppState(
        val paymentInfo: PaymentInfo,
        val loading: LoadingState,
        val paymentState: PaymentStatus,
        val error: Optional<AppError>,
        val options: Optional<PaymentOptions>,
        val currentView: Optional<PaymentView>
) {

    /**
     * Starting state for a payment: idle, status ONGOING, and no error, options or view yet, so
     * only paymentInfo must be supplied.
     */
    constructor(paymentInfo: PaymentInfo) : this(
            paymentInfo,
            loading = LoadingState.Idle,
            paymentState = PaymentStatus.ONGOING,
            error = Optional.Empty(),
            options = Optional.Empty(),
            currentView = Optional.Empty()
    )
}
