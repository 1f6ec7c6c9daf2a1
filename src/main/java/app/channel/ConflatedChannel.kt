/*
 * Keeps at most one element: a send hands its element straight to a waiting receiver or overwrites
 * whatever is buffered, and a poll takes the buffered element and clears it. One ReentrantLock
 * guards both the buffered value and the receiver queue, so offerInternal, enqueueReceiveInternal
 * and pollInternal see the same state. The buffer is never reported full, and each replaced
 * element goes to onUndeliveredElement.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER", "INVISIBLE_ABSTRACT_MEMBER_FROM_SUPER", "INVISIBLE_ABSTRACT_MEMBER_FROM_SUPER_ERROR", "EQUALS_MISSING", "UNCHECKED_CAST")
@file:OptIn(InternalCoroutinesApi::class)

package app.channel

import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.AbstractChannel
import kotlinx.coroutines.channels.Closed
import kotlinx.coroutines.channels.OFFER_SUCCESS
import kotlinx.coroutines.channels.POLL_FAILED
import kotlinx.coroutines.channels.Receive
import kotlinx.coroutines.channels.ReceiveOrClosed
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.internal.UndeliveredElementException
import kotlinx.coroutines.internal.callUndeliveredElementCatchingException

// marks an empty buffer, since null is a valid element
private val UNDEFINED = Symbol("UNDEFINED")

internal open class ConflatedChannel<E>(onUndeliveredElement: ((E) -> Unit)?) : AbstractChannel<E>(onUndeliveredElement) {
    private val lock = ReentrantLock()
    // Holds the single buffered element, or UNDEFINED when nothing is buffered.
    private var state: Any? = UNDEFINED

    final override val isBufferAlwaysEmpty: Boolean get() = false

    final override val isBufferEmpty get() = withLock { state === UNDEFINED }

    final override val isBufferAlwaysFull: Boolean get() = false

    final override val isBufferFull: Boolean get() = false

    override val bufferDebugString: String
        get() = withLock { "(value=$state)" }

    override fun offerInternal(element: E): Any {
        var receive: ReceiveOrClosed<E>? = null
        withLock {
            // A closed channel takes precedence over buffering; the Closed token is returned to
            // the caller.
            closedForSend?.let { return it }
            // Waiting receivers are only looked for when nothing is buffered; otherwise the new
            // element just replaces the old one.
            if (state === UNDEFINED) {
                while (true) {
                    receive = takeFirstReceiveOrPeekClosed() ?: break // break when no receivers are waiting
                    if (receive is Closed) return receive!!
                    // A null token means this receiver can no longer take the element, so the loop
                    // moves on to the next one.
                    val token = receive!!.tryResumeReceive(element, null)
                    if (token != null) {
                        // Leaves the locked block with receive set, so the resume is completed
                        // below after the lock is released.
                        return@withLock
                    }
                }
            }
            // The new element is already stored when a delivery failure for the replaced element
            // is thrown.
            updateValueLocked(element)?.let { throw it }
            return OFFER_SUCCESS
        }
        // the receiver is resumed outside of the lock
        receive!!.completeResumeReceive(element)
        // Completes the resume outside the lock, then returns the result that the receiver reports
        // for this offer.
        return receive!!.offerResult
    }

    override fun enqueueReceiveInternal(receive: Receive<E>): Boolean =
        withLock { super.enqueueReceiveInternal(receive) }

    // replaces the buffered element; returns the failure from delivering the replaced element, if any
    private fun updateValueLocked(element: E): UndeliveredElementException? {
        val old = state
        var result: UndeliveredElementException? = null
        // Only a real element is handed to the handler; for example, with A buffered, sending B
        // passes A to the handler and then stores B.
        if (old !== UNDEFINED) {
            onUndeliveredElement?.let { result = it.callUndeliveredElementCatchingException(old as E) }
        }
        state = element // update buffered element
        return result
    }

    @Suppress("UNCHECKED_CAST")
    override fun pollInternal(): Any? = withLock {
        val state = this.state
        when {
            // An empty buffer yields the Closed token if the channel is closed for send, and
            // POLL_FAILED otherwise.
            state === UNDEFINED -> closedForSend ?: POLL_FAILED
            else -> {
                // Clearing the buffer means each element is taken by one poll only.
                this.state = UNDEFINED
                state
            }
        }
    }

    // Unlocking happens in finally, so a non-local return from inside action, as in offerInternal,
    // still releases the lock.
    private inline fun <T> withLock(action: () -> T): T {
        lock.lock()
        try {
            return action()
        } finally {
            lock.unlock()
        }
    }
}
