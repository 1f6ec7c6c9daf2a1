/*
 * Bundles the payment screen's state into one immutable data class: customer info, loading status,
 * payment status, and an optional error, merchant options and current screen.
 */
package app.payment.state

import app.model.Customer
import app.merchant.MerchantResponse

data class AppState(
        val paymentInfo: Customer,
        val loading: LoadingState,
        val paymentState: PaymentStatus,
        val error: Optional<AppError>,
        val options: Optional<MerchantResponse>,
        val currentView: Optional<PaymentScreen>
) {

    /**
     * Starting state for a customer: nothing loading, payment ONGOING, and no error, options or
     * screen yet.
     */
    constructor(paymentInfo: Customer) : this(
            paymentInfo,
            loading = LoadingState.NotLoading,
            paymentState = PaymentStatus.ONGOING,
            error = Optional.Empty(),
            options = Optional.Empty(),
            currentView = Optional.Empty()
    )
}
