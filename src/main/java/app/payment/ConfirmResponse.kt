/*
 * Holds a payment confirmation result and classifies its response code as success, pending or
 * failed.
 */
package app.payment

data class ConfirmResponse(
    val Amount: String,
    val CardNumber: String,
    val MerchantReference: String,
    val TransactionDate: String,
    val ResponseCode: String,
    val ResponseDescription: String,
    val BankCode: String

) {
    fun isSuccess() = ResponseCode == successCode
    /**
     * Failed means any code that is neither "00" nor a pending code, so "10500" counts as failed.
     */
    fun isFailed() = !isSuccess() && !isPending()
    fun isPending() = pendingCodes.indexOf(ResponseCode) != -1

    companion object {
        private const val successCode = "00"
        private val pendingCodes: Array<String> = arrayOf(
            "Z0",
            "Z1"
        )
        private const val duplicateReferenceCode = "10400"
        private const val invalidCardCode = "10500"
    }
}
