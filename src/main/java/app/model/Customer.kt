/*
 * Holds a customer's payment details and lets Android pass them between components as a
 * Parcelable. The primary constructor leaves settlementAccounts empty and the secondary
 * constructor sets it; restoring from a parcel goes through the secondary one. writeToParcel and
 * the private parcel constructor must keep the same field order, and because authCode is never
 * written, it comes back null after a round trip.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale

class Customer(
    val customerId: String,
    val customerName: String,
    val customerEmail: String,
    val customerMobile: String,
    val reference: String,
    val amountCents: Long
) : Parcelable {

    /**
     * Formatted once at construction; for example, 123456 cents gives 1,234.56 in a locale that
     * groups with commas and uses a dot for decimals.
     */
    val amountString: String = String.format(Locale.getDefault(), "%,.2f", amountCents / 100.0)
    var authCode: String? = null
        private set
    var settlementAccounts: List<SettlementAccount> = emptyList()
        private set

    constructor(
        customerId: String,
        customerName: String,
        customerEmail: String,
        customerMobile: String,
        reference: String,
        amountCents: Long,
        settlementAccounts: List<SettlementAccount>
    ) : this(customerId, customerName, customerEmail, customerMobile, reference, amountCents) {
        this.settlementAccounts = settlementAccounts
    }

    /**
     * A null account list read from the parcel becomes an empty list, while any null string fails
     * at its !! check.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.createTypedArrayList(SettlementAccount.CREATOR) ?: emptyList()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(customerId)
        parcel.writeString(customerName)
        parcel.writeString(customerEmail)
        parcel.writeString(customerMobile)
        parcel.writeString(reference)
        parcel.writeLong(amountCents)
        parcel.writeTypedList(settlementAccounts)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Customer> {
        override fun createFromParcel(parcel: Parcel): Customer {
            return Customer(parcel)
        }

        override fun newArray(size: Int): Array<Customer?> {
            return arrayOfNulls(size)
        }
    }
}
