/*
 * Starts a suspending block with a receiver on the current thread, applying the completion's
 * thread context during the call and passing the block's result or thrown exception to the
 * completion only when it finishes without suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext

object SuspendRunner {

    // Runs the block on the current thread without dispatching and resumes the completion
    // directly, unless the block suspended.
    fun <R, T> runSuspend(block: suspend R.() -> T, c: R, completion: Continuation<T>) {
        val actualCompletion = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            val oldValue = updateThreadContext(context, null)
            try {
                @Suppress("UNCHECKED_CAST")
                (block as Function2<R, Continuation<T>, Any?>).invoke(c, actualCompletion)
            } finally {
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            // Exceptions from the block reach the completion instead of the caller.
            actualCompletion.resumeWith(Result.failure(e))
            return
        }
        // A suspended block later resumes the completion on its own, so resuming here would
        // complete it twice.
        if (result === COROUTINE_SUSPENDED) {
            return
        }
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(result as T))
    }
}
