package com.interswitchng.iswmobilesdk

import androidx.fragment.app.FragmentActivity
import app.model.Customer
import app.model.Environment2
import app.model.PaymentResponse
import app.payment.flow.PaymentFlowManager
import app.payment.flow.PaymentStateStore
import app.payment.flow.StateObserver
import app.payment.state.AppState
import app.payment.ui2.PaymentSheetFragment

/**
 * The SDK entry: the host sets its config before it pays.
 */
class IswMobileSdk private constructor() {

    lateinit var config: Config

    /**
     * Opens the payment sheet over the host activity to pay for [paymentInfo]; the activity, an
     * [SdkCallback], hears how it ends.
     */
    fun pay(activity: FragmentActivity, paymentInfo: Customer) {
        val sheet = PaymentSheetFragment().also { it.paymentInfo = paymentInfo }
        // config must be set before pay(), or this lateinit read throws. Each payment gets a fresh
        // store, and the observer is added to that store only.
        config.stateManager = PaymentFlowManager(paymentInfo).stateManager
        config.stateManager.addObserver(object : StateObserver {
            // Always active, so every state change reaches the sheet.
            override fun isActive() = true
            override fun onStateChanged(newState: AppState) = sheet.onStateChanged(newState)
        })
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, sheet).commit()
    }

    /**
     * Implemented by the host activity: the sheet was closed, or the payment has a result.
     */
    interface SdkCallback {
        fun onClose()
        fun onResult(result: PaymentResponse)
    }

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
        /**
         * One shared instance, whose config holds the current payment's store.
         */
        val instance = IswMobileSdk()
    }
}
