package app.payment.state

/**
 * An error to show, with the action that retries what failed.
 */
data class AppError(val message: String, val retryAction: PaymentAction)
