/*
 * Tests small runtime helpers one at a time: SuspendRunner resuming a completion, AbstractFlow's
 * context check, ConflatedChannel's callback for replaced elements, SavedStateController's restore
 * and save cycle, the view-tree owner tag and lazy mapping with the imported sequence map. Each
 * test drives its helper directly with hand-built continuations, owners or flows, then checks what
 * was recorded or thrown.
 */
package app

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner
import app.channel.ConflatedChannel
import app.coroutine.SuspendRunner
import app.flow2.AbstractFlow
import app.payment.R
import app.savedstate.SavedStateController
import app.savedstate.setViewTreeOwner
import app.sequences.map
import app.sequences.toList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    /**
     * Records every resumption it receives, so a test can check that it was resumed once and with
     * what. Its empty context means no dispatcher is involved.
     */
    private class Completion<T> : Continuation<T> {
        val results = mutableListOf<Result<T>>()
        override val context: CoroutineContext get() = EmptyCoroutineContext
        override fun resumeWith(result: Result<T>) { results += result }
    }

    @Test
    fun runSuspendResumesTheCompletionOnceWithTheValueOrTheFailure() {
        val direct = Completion<Int>()
        // The block never suspends, so the completion is resumed before runSuspend returns:
        // "abc".length gives 3.
        SuspendRunner.runSuspend<String, Int>({ length }, "abc", direct)
        assertEquals(listOf(Result.success(3)), direct.results)

        var suspended: Continuation<Int>? = null
        val later = Completion<Int>()
        // The block parks its continuation, so nothing is delivered until the test resumes it by
        // hand: 40 plus "ab".length, which is 2, gives 42.
        SuspendRunner.runSuspend<String, Int>({ suspendCoroutine { suspended = it } + length }, "ab", later)
        assertTrue(later.results.isEmpty())
        suspended!!.resume(40)
        assertEquals(listOf(Result.success(42)), later.results)

        val failing = Completion<Int>()
        // A thrown exception reaches the completion as a failure, with the receiver "boom" as its
        // message.
        SuspendRunner.runSuspend<String, Int>({ throw IllegalStateException(this) }, "boom", failing)
        assertEquals("boom", failing.results.single().exceptionOrNull()!!.message)
    }

    @Test
    fun anAbstractFlowIsCollectedAndRefusesEmissionsFromAnotherContext() {
        val flow = object : AbstractFlow<Int>() {
            override suspend fun collectSafely(collector: FlowCollector<Int>) {
                collector.emit(1)
                collector.emit(2)
            }
        }
        // Emitting in the collector's own context passes both values through in order.
        assertEquals(listOf(1, 2), runBlocking { flow.toList() })

        val elsewhere = object : AbstractFlow<Int>() {
            // Emitting from Dispatchers.Default instead of the collector's context must be refused
            // with the flow invariant error.
            override suspend fun collectSafely(collector: FlowCollector<Int>) = withContext(Dispatchers.Default) { collector.emit(1) }
        }
        val error = runCatching { runBlocking { elsewhere.toList() } }.exceptionOrNull()
        assertTrue(error is IllegalStateException && error.message!!.contains("Flow invariant is violated"))
    }

    @Test
    fun aConflatedChannelKeepsTheLatestAndHandsTheReplacedOneOn() = runBlocking {
        val undelivered = mutableListOf<Int>()
        // The lambda receives each element that a newer send replaces before anyone receives it.
        val channel: Channel<Int> = ConflatedChannel { undelivered += it }
        channel.send(1)
        // Sending 2 over the unreceived 1 drops 1 into the callback, and only 2 is left to
        // receive.
        channel.send(2)
        assertEquals(listOf(1), undelivered)
        assertEquals(2, channel.receive())

        // a waiting receiver takes the element directly, nothing is buffered or replaced
        val waiting = async(Dispatchers.Unconfined) { channel.receive() }
        // The Unconfined receiver is already suspended, so 3 goes straight to it. The buffer stays
        // empty and the callback sees nothing new.
        channel.send(3)
        assertEquals(3, waiting.await())
        assertTrue(channel.tryReceive().isFailure)
        assertEquals(listOf(1), undelivered)
    }

    private class Owner : SavedStateRegistryOwner {
        /**
         * createUnsafe skips the main-thread check, so the test thread can move the registry
         * between states.
         */
        val registry = LifecycleRegistry.createUnsafe(this)
        val controller = SavedStateController.create(this)
        override val lifecycle: Lifecycle get() = registry
        override val savedStateRegistry: SavedStateRegistry get() = controller.savedStateRegistry
    }

    @Test
    fun savedStateIsRestoredAndSavedBackButNotRestoredOnceStarted() {
        val first = Owner()
        // The first owner restores from nothing, registers a provider and saves, so saved holds
        // the "form" bundle.
        first.controller.performRestore(null)
        first.savedStateRegistry.registerSavedStateProvider("form") { Bundle().apply { putString("pin", "1234") } }
        val saved = Bundle().also { first.controller.performSave(it) }

        val second = Owner()
        // The second owner restores before STARTED. Its own save must carry the unconsumed "form"
        // entry over, and the third owner reads it back.
        second.controller.performAttach()
        second.controller.performRestore(saved)
        second.registry.currentState = Lifecycle.State.CREATED
        val savedAgain = Bundle().also { second.controller.performSave(it) }
        val third = Owner()
        third.controller.performRestore(savedAgain)
        assertEquals("1234", third.savedStateRegistry.consumeRestoredStateForKey("form")!!.getString("pin"))

        // Once the lifecycle reaches STARTED, a further restore is rejected with the message
        // shown.
        second.registry.currentState = Lifecycle.State.STARTED
        val error = runCatching { second.controller.performRestore(saved) }.exceptionOrNull()
        assertEquals("performRestore cannot be called when owner is STARTED", error!!.message)
    }

    @Test
    fun aViewKeepsItsOwnerAndSequencesMapLazilyInOrder() {
        val owner = Owner()
        val view = View(RuntimeEnvironment.getApplication())
        view.setViewTreeOwner(owner)
        // setViewTreeOwner stores the very object passed in under the view_tree_saved_state_owner
        // tag.
        assertSame(owner, view.getTag(R.id.view_tree_saved_state_owner))

        var transforms = 0
        val doubled = generateSequence(1) { it + 1 }.map { transforms++; it * 2 }
        // No element is transformed until the sequence is consumed. Taking three from the endless
        // source transforms exactly three, in order.
        assertEquals(0, transforms)
        assertEquals(listOf(2, 4, 6), doubled.take(3).toList())
        assertEquals(3, transforms)
    }
}
