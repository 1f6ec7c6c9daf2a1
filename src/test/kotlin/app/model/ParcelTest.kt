/*
 * Checks that Customer and PaymentResponse come back from a Parcel with every field equal. Each
 * value is written to a fresh parcel and read back through its CREATOR, with Robolectric providing
 * a working Parcel.
 */
package app.model

import android.os.Parcel
import android.os.Parcelable
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelTest {

    private fun <T : Parcelable> roundTrip(value: T, creator: Parcelable.Creator<T>): T {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // The read must start where the write began, so the position is rewound to 0. The parcel
        // is recycled only after the copy is built.
        parcel.setDataPosition(0)
        return creator.createFromParcel(parcel).also { parcel.recycle() }
    }

    @Test
    fun customerWithSettlementAccountsSurvivesAParcel() {
        val accounts = listOf(
            SettlementAccount("main", 1000, 60.0, "primary share", true),
            SettlementAccount("partner", 500, 40.0, "partner share", false)
        )
        val customer = Customer("id-1", "Ada", "ada@example.com", "08012345678", "ref-1", 123456, accounts)

        val copy = roundTrip(customer, Customer.CREATOR)

        // The list compares against 123456L, so amountCents must come back as a Long for the lists
        // to be equal.
        assertEquals(
            listOf("id-1", "Ada", "ada@example.com", "08012345678", "ref-1", 123456L, accounts),
            listOf(copy.customerId, copy.customerName, copy.customerEmail, copy.customerMobile,
                copy.reference, copy.amountCents, copy.settlementAccounts)
        )
        // amountString is derived rather than stored, so it is compared between the original and
        // the copy.
        assertEquals(customer.amountString, copy.amountString)
    }

    @Test
    fun paymentResponseSurvivesAParcel() {
        val response = PaymentResponse("00", "Approved", true, "ref-2", 5000, PaymentChannel.USSD)

        val copy = roundTrip(response, PaymentResponse.CREATOR)

        assertEquals(
            listOf("00", "Approved", true, "ref-2", 5000L, PaymentChannel.USSD),
            listOf(copy.responseCode, copy.responseDescription, copy.isSuccessful,
                copy.transactionReference, copy.amount, copy.channel)
        )
    }
}
