package app.payment.flow

import app.payment.di.ServiceLocator
import app.payment.service.MerchantInfoService
import app.payment.service.MerchantInfoServiceImpl

/**
 * Effect that loads payment options, reusing a cached service from the locator map or creating and
 * caching one.
 */
internal class MerchantInfoLoader(private val flow: PaymentOptionsFlow) :
    () -> Unit {
    override fun invoke() {
        val services = ServiceLocator.services
        val serviceName = MerchantInfoServiceImpl::class.java.name
        val service: MerchantInfoService
        // Throws if the service map is null; the key is the implementation's class name.
        if (services!!.containsKey(serviceName)) {
            service = services[serviceName] as MerchantInfoService
        } else {
            val apiClient = ServiceLocator.apiClient()
            service = MerchantInfoServiceImpl(apiClient)
            services[serviceName] = service
        }
        // The subscription is kept on the flow so it can be tracked after this returns.
        flow.subscription = service.loadOptions(PaymentOptionsResultHandler(flow))
    }
}
