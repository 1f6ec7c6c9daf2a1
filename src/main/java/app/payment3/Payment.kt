/*
 * Order and customer data for a payment, all of it in private fields.
 */
package app.payment3

import app.model.Customer
import app.model.SettlementAccount
import com.interswitchng.iswmobilesdk.IswMobileSdk

class Payment(
    private val orderId: String?,
    private val customerName: String?,
    private val customerEmail: String?,
    private val merchantName: String?,
    private val dateOfPayment: String?,
    private val currencyCode: String?,
    private val amount: Long,
    private val items: List<SettlementAccount>?,
    private val channel: String?
) {
    companion object {
        /**
         * Maps a Customer onto the constructor by position, taking amount from amountCents and
         * reference as orderId. merchantName is always null and channel is always "MOBILE". The
         * currency code is read from IswMobileSdk's config each time this runs.
         */
        fun fromInfo(info: Customer, dateOfPayment: String): Payment = Payment(
            info.reference,
            info.customerName,
            info.customerEmail,
            null,
            dateOfPayment,
            IswMobileSdk.instance.config.currencyCode,
            info.amountCents,
            info.settlementAccounts,
            "MOBILE"
        )
    }
}
