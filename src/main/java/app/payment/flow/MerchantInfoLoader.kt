package app.payment.flow

import app.service.PaymentServiceImpl
import app.service.ServiceFactory
import library.PaymentStatusService

/**
 * Effect that loads payment options, reusing a cached service from the locator map or creating and
 * caching one.
 */
internal class MerchantInfoLoader(private val flow: PaymentFlowManager) :
    () -> Unit {
    override fun invoke() {
        val services = ServiceFactory.instance.serviceCache
        val serviceName = PaymentServiceImpl::class.java.name
        val service: PaymentStatusService
        // Throws if the service map is null; the key is the implementation's class name.
        if (services!!.containsKey(serviceName)) {
            service = services[serviceName] as PaymentStatusService
        } else {
            val apiClient = ServiceFactory.instance.getPaymentService()
            service = PaymentServiceImpl(apiClient)
            services[serviceName] = service
        }
        // The subscription is kept on the flow so it can be tracked after this returns.
        flow.job = service.fetchPaymentStatus(PaymentOptionsResultHandler(flow))
    }
}
