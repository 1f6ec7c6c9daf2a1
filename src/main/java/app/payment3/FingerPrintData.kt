package app.payment3

/**
 * Device fingerprint data that a card answer may carry.
 */
class FingerPrintData
