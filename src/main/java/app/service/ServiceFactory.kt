/*
 * Singleton that builds and caches the Retrofit clients and service wrappers, keyed by class name
 * in serviceCache. Every client gets the same timeouts and, when the SDK config sets a serverUrl,
 * a rewrite to that server. The payment clients also attach a bearer token that is fetched lazily
 * with a client_credentials grant from an auth service, whose own client authenticates with basic
 * credentials from the config. setAccessToken replaces the token and empties the cache, so the
 * next getter call rebuilds its clients.
 */
package app.service

import android.util.Base64
import api.IswAuthService
import api.IswCardPaymentService
import api.IswPaymentService
import app.model.Environment2
import com.interswitchng.iswmobilesdk.IswMobileSdk
import java.io.IOException
import java.util.concurrent.TimeUnit
import library.CardService
import library.UssdQrService
import library.WalletService
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ServiceFactory private constructor() {

    /**
     * Holds the raw Retrofit interfaces and the wrapping service objects together; each getter
     * casts the value back, so a key must only ever map to its own type.
     */
    internal var serviceCache = HashMap<String, Any>()
    /**
     * Null until setAccessToken supplies one or the first successful credentials call fills it;
     * while it is null, each request tries the credentials call again.
     */
    private var accessToken: String? = null
    private val authInterceptor = Interceptor {
        it.bearerAuthInterceptor()
    }

    private fun Interceptor.Chain.basicAuthInterceptor(): Response {
        val config = IswMobileSdk.instance.config
        // Encodes username:password from the config as UTF-8 Base64 without line breaks, the form
        // the Basic Authorization header expects.
        val basic = "${config.username}:${config.password}"

        val encodedKey: String = Base64.encodeToString(
            basic.toByteArray(charset("UTF-8")),
            Base64.NO_WRAP
        )
        val auth = "Basic $encodedKey"

        val authRequest = request().newBuilder()
            .addHeader("Authorization", auth)
            .build()

        return proceed(authRequest)
    }

    private fun Interceptor.Chain.bearerAuthInterceptor() : Response {
        // Runs on each request of the payment clients. The credentials call executes synchronously
        // inside this interceptor through the auth service's own client, which carries basic auth
        // rather than this interceptor, so it does not recurse.
        val token = accessToken ?: try {
            val call = getAuthService().getCredentials("client_credentials", "profile")
            val response = call.execute()
            // A non-successful response stores null, and an IOException leaves the field as it
            // was, so failures are retried on the next request rather than remembered.
            accessToken = if(response.isSuccessful) response.body()?.accessToken else null
            accessToken
        }
        catch (ex: IOException) { accessToken }

        val bearer = "Bearer ${token ?: ""}"
        val authRequest = request()
            .newBuilder()
            .addHeader("Content-type", "application/json")
            .addHeader("Accept", "*")
            .addHeader("Authorization", bearer)
            .build()

        return proceed(authRequest)
    }

    /**
     * Cached under the interface name like the payment clients, so setAccessToken discards it too.
     */
    private fun getAuthService(): IswAuthService {
        val clz = IswAuthService::class.java.name
        if(serviceCache.containsKey(clz))
            return serviceCache[clz] as IswAuthService

        val baseUrl = when (IswMobileSdk.instance.config.env) {
            Environment2.TEST -> "https://apps.qa.payments.example/passport/"
            Environment2.SANDBOX -> "https://sandbox.payments.example/passport/"
            else -> "https://passport.payments.example/passport/"
        }
        val builder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())

        // add the basic auth interceptor
        val httpClientBuilder = createHttpClientBuilder()
            .addInterceptor { it.basicAuthInterceptor() }

        val client = httpClientBuilder.build()
        val retrofit = builder.client(client).build()
        return retrofit.create(IswAuthService::class.java).also {
            serviceCache[clz] = it
        }
    }

    fun setAccessToken(token: String?) {
        // Clearing the cache forces every getter to build fresh clients and services; services
        // handed out earlier keep the instances they already hold.
        serviceCache = HashMap()
        accessToken = token
    }

    fun getCardService(): CardService {
        // One CardServiceImpl is built per cache, and since it holds the payment session, every
        // caller of this getter shares that session until the cache is cleared.
        val type = CardServiceImpl::class.qualifiedName!!
        if(serviceCache.containsKey(type))
            return serviceCache[type] as CardService

        val cardClz = IswCardPaymentService::class.java.name
        val cardPaymentService = if (serviceCache.containsKey(cardClz)) {
            serviceCache[cardClz] as IswCardPaymentService
        } else {
            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BASIC

            // The auth interceptor is added before the logging one, so the logged request is the
            // one carrying the headers; both run after the server rewrite added by
            // createHttpClientBuilder.
            val httpClientBuilder = createHttpClientBuilder()
                .addInterceptor(authInterceptor)
                .addInterceptor(interceptor)

            // set up the base url
            val baseUrl = when (IswMobileSdk.instance.config.env) {
                // The card client targets the v2 API, while getPaymentService uses v1 for the same
                // environment.
                Environment2.TEST -> "https://qa.payments.example/collections/api/v2/"
                Environment2.SANDBOX -> "https://sandbox.payments.example/collections/api/v2/"
                else -> "https://webpay.payments.example/collections/api/v2/"
            }

            val builder = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())

            builder.build().create(IswCardPaymentService::class.java).also {
                serviceCache[cardClz] = it
            }
        }

        val cardService = CardServiceImpl(cardPaymentService)
        serviceCache[type] = cardService
        return cardService
    }

    private fun createHttpClientBuilder() : OkHttpClient.Builder {
        // toHttpUrl throws if serverUrl is set but is not a valid http or https URL.
        val server = IswMobileSdk.instance.config.serverUrl?.toHttpUrl()
        return OkHttpClient.Builder()
            .connectTimeout(40, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .apply {
                // every service URL goes to the configured server instead, when one is set
                if (server != null) addInterceptor {
                    // Only scheme, host and port are swapped; path and query stay. For example,
                    // with a plain-http serverUrl on port 8080, a request to the v1 collections
                    // path goes to that server's host on port 8080 with the same
                    // /collections/api/v1/ path.
                    val url = it.request().url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
                    it.proceed(it.request().newBuilder().url(url).build())
                }
            }
    }

    /**
     * Shared by the USSD/QR and wallet services, so both talk through one cached client.
     */
    internal fun getPaymentService(): IswPaymentService {
        val clz = IswPaymentService::class.java.name
        if(serviceCache.containsKey(clz))
            return serviceCache[clz] as IswPaymentService

        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BASIC

        val httpClientBuilder = createHttpClientBuilder()
            .addInterceptor(authInterceptor)
            .addInterceptor(interceptor)

        // set up the base url
        val baseUrl = when (IswMobileSdk.instance.config.env) {
            Environment2.TEST -> "https://qa.payments.example/collections/api/v1/"
            Environment2.SANDBOX -> "https://sandbox.payments.example/collections/api/v1/"
            else -> "https://webpay.payments.example/collections/api/v1/"
        }

        val builder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClientBuilder.build())
            .addConverterFactory(GsonConverterFactory.create())

        val retrofit = builder.build()
        return retrofit.create(IswPaymentService::class.java)
            .also {
                serviceCache[clz] = it
            }
    }

    fun getUssdQrService(): UssdQrService {
        val type = UssdQrServiceImpl::class.qualifiedName!!
        if(serviceCache.containsKey(type))
            return serviceCache[type] as UssdQrService

        val paymentService = getPaymentService()
        val ussdQrService = UssdQrServiceImpl(paymentService)
        serviceCache[type] = ussdQrService
        return ussdQrService
    }

    companion object {
        /**
         * The constructor is private, so all callers share this one cache and token.
         */
        val instance = ServiceFactory()
    }

    fun getWalletService(): WalletService {
        val name = WalletServiceImpl::class.java.name
        if(serviceCache.containsKey(name)) {
            return serviceCache[name] as WalletService
        }

        val paymentService = getPaymentService()
        val walletService = WalletServiceImpl(paymentService)
        serviceCache[name] = walletService
        return walletService
    }

}
