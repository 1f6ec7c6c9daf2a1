package app.payment.state

/**
 * The state of a screen that pays with a card: the card form or the wallet.
 */
abstract class PaymentState
