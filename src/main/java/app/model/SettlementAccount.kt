/*
 * Describes one settlement account attached to a customer and makes it Parcelable. Every property
 * is private, so outside code sees the values only through toString, while the data class still
 * compares all five values for equality.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable

data class SettlementAccount(
    private val alias: String,
    private val amount: Int,
    private val percentage: Double,
    private val description: String,
    private val isPrimary: Boolean
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readByte() != 0.toByte()
    )

    /**
     * Fields are written in the order the parcel constructor reads them, and isPrimary goes out as
     * byte 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(alias)
        parcel.writeInt(amount)
        parcel.writeDouble(percentage)
        parcel.writeString(description)
        parcel.writeByte(if (isPrimary) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "IswSettlementAccount(alias=$alias, amount=$amount, percentage=$percentage, description=$description, isPrimary=$isPrimary)"
    }

    companion object CREATOR : Parcelable.Creator<SettlementAccount> {
        override fun createFromParcel(parcel: Parcel): SettlementAccount {
            return SettlementAccount(parcel)
        }

        override fun newArray(size: Int): Array<SettlementAccount?> {
            return arrayOfNulls(size)
        }
    }

}
