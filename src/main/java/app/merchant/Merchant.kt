package app.merchant

/**
 * The merchant the payment options belong to, as the options call returns it.
 */
class Merchant
