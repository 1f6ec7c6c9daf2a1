/*
 * Carries the outcome of a payment and lets it travel as a Parcelable. The parcel constructor
 * reads fields in exactly the order writeToParcel writes them. isSuccessful is stored as byte 1 or
 * 0, and channel as its enum name, which is read back with valueOf; valueOf throws if the name
 * matches no PaymentChannel constant.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

class PaymentResponse(
    val responseCode: String,
    val responseDescription: String,
    val isSuccessful: Boolean,
    val transactionReference: String,
    val amount: Long,
    val channel: PaymentChannel
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte() != 0.toByte(),
        parcel.readString()!!,
        parcel.readLong(),
        PaymentChannel.valueOf(parcel.readString()!!)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(responseCode)
        parcel.writeString(responseDescription)
        parcel.writeByte(if (isSuccessful) 1 else 0)
        parcel.writeString(transactionReference)
        parcel.writeLong(amount)
        parcel.writeString(channel.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PaymentResponse> {
        override fun createFromParcel(parcel: Parcel): PaymentResponse {
            return PaymentResponse(parcel)
        }

        override fun newArray(size: Int): Array<PaymentResponse?> {
            return arrayOfNulls(size)
        }
    }
}
