@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.savedstate

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner

/**
 * Call create, then performAttach while the owner is still INITIALIZED, then performRestore before
 * the owner reaches STARTED.
 */
class SavedStateController private constructor(private val owner: SavedStateRegistryOwner) {

    companion object {

        /**
         * Create an instance of [SavedStateController], associated with the given
         * [SavedStateRegistryOwner].
         *
         * After creation, do not forget to call [performAttach]
         * and [performRestore] to initialize a controller.
         */
        @JvmStatic
        fun create(owner: SavedStateRegistryOwner): SavedStateController {
            return SavedStateController(owner)
        }
    }

    val savedStateRegistry = SavedStateRegistry()
    private var restored = false


    /**
     * Attaches SavedStateController to the lifecycle of the owner.
     * The owner must still be in the [Lifecycle.State.INITIALIZED] state.
     */
    fun performAttach() {
        val lifecycle: Lifecycle = owner.lifecycle
        // Attaching later throws, so performRestore also throws if it has to attach after
        // INITIALIZED.
        if (lifecycle.currentState != Lifecycle.State.INITIALIZED) {
            throw IllegalStateException("Restarter must be created only during owner's initialization stage"
            )
        }

        lifecycle.addObserver(Recreator(owner))
        savedStateRegistry.performAttach(lifecycle)
        // This flag records that attach ran, not that a restore happened, so performRestore never
        // attaches twice.
        restored = true
    }

    /**
     * Restores the state of the saved state registry from the given [Bundle],
     * attaching first if [performAttach] has not been called yet.
     *
     * @throws IllegalStateException if the `owner` is already at least in the
     * [Lifecycle.State.STARTED] state.
     */
    fun performRestore(savedState: Bundle?) {
        if (!restored) {
            performAttach()
        }

        val lifecycle: Lifecycle = owner.lifecycle
        // Restoring is allowed up to and including CREATED, and rejected from STARTED on.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            throw IllegalStateException(
                "performRestore cannot be called when owner is ${lifecycle.currentState}"
            )
        }

        savedStateRegistry.performRestore(savedState)
    }

    /**
     * Call this method from `onSaveInstanceState()` passing the returned [Bundle] in which
     * the state of the registry will be saved.
     */
    fun performSave(outBundle: Bundle) {
        savedStateRegistry.performSave(outBundle)
    }
}
