/*
 * Mutable result of a card payment step, covering response, references, token and authorization
 * flags. Every property has a default, so an empty instance can be built, and the data class
 * compares all thirteen properties.
 */
package app.payment3

data class CardResult(
    var responseCode: String? = null,
    var responseDescription : String? = null,
    var responseEnabled : Boolean = false,
    var amount : Int = 0,
    var transactionReference : String? = null,
    var retrievalReferenceNumber : String? = null,
    var paymentId : Int=0,
    var requiresToken : Boolean =false,
    var email : String? = null,
    var mobilePhoneNumber : String? = null,
    var requiresCentinelAuthorization : Boolean= false,
    var cardinalInfo : CardinalInfo? = null,
    var fingerPrintData : FingerPrintData? = null
)
