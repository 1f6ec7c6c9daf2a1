/*
 * Declares the Retrofit calls of a card payment: submit the purchase, submit an OTP, look up the
 * card, and the two 3-D Secure calls. The first three paths resolve against the service's base
 * URL. The 3-D Secure calls take a full URL through @Url, so they do not use that base.
 */
package api

import app.payment3.CardLookupResult
import app.payment3.CardResult
import app.payment3.PaymentAuth
import app.payment3.PaymentAuthRequest
import app.payment3.TwoFactorAuthRequest
import app.payment3.VisaRequest
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Card payments; the 3-D Secure calls take absolute URLs.
 */
interface IswCardPaymentService {
    @POST("purchases")
    fun submitPayment(@Body request: PaymentAuthRequest): Call<CardResult>

    @POST("purchases/otps/auths")
    fun submitOtp(@Body request: TwoFactorAuthRequest): Call<CardResult>

    @POST("purchases/lookup")
    fun lookupCard(@Body auth: PaymentAuth): Call<CardLookupResult>

    @POST
    fun authenticateCardinal(@Url url: String, @Body request: VisaRequest): Call<CardResult>

    /**
     * paymentId is appended as a query parameter to the given URL.
     */
    @GET
    fun cardinalCallbackStatus(@Url url: String, @Query("paymentId") paymentId: Int): Call<CardResult>
}
