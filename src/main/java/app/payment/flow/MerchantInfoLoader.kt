/*
 * Fetches the merchant's payment options, reusing a cached options service or creating and caching
 * one. The result goes to PaymentOptionsResultHandler, and the returned job is kept on the flow.
 */
package app.payment.flow

import app.service.PaymentOptionsServiceImpl
import app.service.ServiceFactory
import library.PaymentOptionsService

internal class MerchantInfoLoader(private val flow: PaymentFlowManager) :
    () -> Unit {
    override fun invoke() {
        val services = ServiceFactory.instance.serviceCache
        // The implementation's class name is the cache key, so after the first store, later loads
        // reuse that one service instance. serviceCache must be non-null or the !! throws.
        val serviceName = PaymentOptionsServiceImpl::class.java.name
        val service: PaymentOptionsService
        if (services!!.containsKey(serviceName)) {
            service = services[serviceName] as PaymentOptionsService
        } else {
            val apiClient = ServiceFactory.instance.getPaymentService()
            service = PaymentOptionsServiceImpl(apiClient)
            services[serviceName] = service
        }
        flow.job = service.fetchPaymentOptions(PaymentOptionsResultHandler(flow))
    }
}
