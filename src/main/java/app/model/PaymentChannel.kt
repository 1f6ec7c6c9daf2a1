package app.model

/**
 * The ways a customer can pay; a result names the one that was used.
 */
enum class PaymentChannel {
    /**
     * The declaration order fixes each channel's ordinal. CARD is 0.
     */
    CARD, WALLET, QR, USSD
}
