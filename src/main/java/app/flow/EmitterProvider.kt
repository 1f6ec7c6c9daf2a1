package app.flow

import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.Continuation

object EmitterProvider {

    // FlowCollector.emit as a plain three-argument function (collector, value, continuation)
    @Suppress("UNCHECKED_CAST")
    val emitter = FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<Unit>, Any?>
}
