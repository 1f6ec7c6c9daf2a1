/*
 * Request pairing a payment id and auth data with device details and cardinalInfo.
 */
package app.payment3

class VisaRequest(
    private val paymentId: String,
    private val authData: String,
    private val deviceInformation: DeviceInfo,
    private val cardinalInfo: CardinalInfo
) {
    /**
     * All four fields must match. DeviceInfo keeps identity equality, so two requests are equal
     * only if they share the same DeviceInfo instance.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is VisaRequest) return false

        if (paymentId != other.paymentId) return false
        if (authData != other.authData) return false
        if (deviceInformation != other.deviceInformation) return false
        if (cardinalInfo != other.cardinalInfo) return false

        return true
    }

    /**
     * Folds the same four fields as equals with factor 31, so equal requests get equal hashes.
     */
    override fun hashCode(): Int {
        var result = paymentId.hashCode()
        result = 31 * result + authData.hashCode()
        result = 31 * result + deviceInformation.hashCode()
        result = 31 * result + cardinalInfo.hashCode()
        return result
    }

    /**
     * authData appears in full here, and deviceInformation is shown by DeviceInfo's default
     * toString.
     */
    override fun toString(): String {
        return ("VisaRequest(paymentId=" + paymentId + ", authData=" + authData + ", deviceInformation=" + deviceInformation
                + ", cardinalInfo=" + cardinalInfo + ')')
    }
}
