package api

import com.google.gson.annotations.SerializedName
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/**
 * The token endpoint; its client sends the merchant's Basic credentials.
 */
interface IswAuthService {
    /**
     * The token call sends grant_type and scope as form fields, not JSON.
     */
    @FormUrlEncoded
    @POST("oauth/token")
    fun getCredentials(@Field("grant_type") grantType: String, @Field("scope") scope: String): Call<AccessToken>
}

/**
 * A body without access_token leaves accessToken null instead of failing.
 */
class AccessToken(
    @SerializedName("access_token") val accessToken: String?
)
