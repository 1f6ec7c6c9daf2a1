/*
 * Declares Retrofit calls for the merchant's payment options, the USSD bank list, USSD and QR code
 * generation, status confirmation and wallet loading. USSD and QR generation share one request
 * body type.
 */
package api

import app.merchant.MerchantResponse
import app.payment.ConfirmResponse
import app.payment.QrCode
import app.payment.Ussd
import app.payment.UssdRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import wallet.Bank
import wallet.Credentials
import wallet.Wallet

/**
 * The merchant's options, USSD and QR payments and their confirmation, and wallets.
 */
interface IswPaymentService {
    @get:GET("merchant/payment-options")
    val paymentOptions: Call<MerchantResponse>

    @get:GET("ussd/banks")
    val banks: Call<MutableList<Bank>>

    @POST("ussd/generate")
    fun bankTransfer(@Body request: UssdRequest): Call<Ussd>

    @POST("qr/generate")
    fun generateQrCode(@Body request: UssdRequest): Call<QrCode>

    /**
     * The status is found by query parameters alone, e.g.
     * ?amount=5000&merchantCode=MX1007&transactionReference=ref-1.
     */
    @GET("transactions/status")
    fun confirmUssd(
        @Query("amount") amount: Long,
        @Query("merchantCode") merchantCode: String,
        @Query("transactionReference") transactionReference: String
    ): Call<ConfirmResponse>

    @POST("wallet/load")
    fun loadWallet(@Body credentials: Credentials): Call<Wallet>
}
