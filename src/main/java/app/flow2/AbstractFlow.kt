@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow2

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlin.coroutines.coroutineContext

abstract class AbstractFlow<T : Any?> : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        // The try block's value is returned, which for collect is Unit.
        return try {
            collectSafely(safeCollector)
        } finally {
            // Runs whether collectSafely returns or throws, so the SafeCollector's intercepted state is always
            // released.
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * Collects the values of this flow into [collector].
     *
     * [collect] calls this with a [SafeCollector] that wraps the caller's collector and context.
     */
    abstract suspend fun collectSafely(collector: FlowCollector<T>)
}
