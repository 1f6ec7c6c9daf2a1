package com.interswitchng.iswmobilesdk

import app.model.Environment2
import app.payment.flow.PaymentStateStore

/**
 * The SDK entry: the host sets its config before it pays.
 */
class IswMobileSdk private constructor() {

    lateinit var config: Config

    /**
     * The merchant's credentials for the payment API, its code, the currency and the environment.
     */
    class Config(
        val username: String,
        val password: String,
        val code: String,
        val currencyCode: String,
        val env: Environment2 = Environment2.PRODUCTION
    ) {
        /**
         * When set (as "http://host:port/"), every service URL goes to this server instead.
         */
        var serverUrl: String? = null

        /**
         * The store of the payment the sheet shows.
         */
        lateinit var stateManager: PaymentStateStore
    }

    companion object {
        val instance = IswMobileSdk()
    }
}
