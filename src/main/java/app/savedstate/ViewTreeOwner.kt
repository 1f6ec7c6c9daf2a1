package app.savedstate

import android.view.View
import androidx.savedstate.SavedStateRegistryOwner
import app.payment.R

/**
 * Stores the given [SavedStateRegistryOwner] as a tag on this [View].
 */
fun View.setViewTreeOwner(owner: SavedStateRegistryOwner?) {
    // A null owner stores null under the key, so later lookups return null.
    setTag(ViewTreeOwnerTags.key, owner)
}

// the tag key under which a view keeps its owner (a view tag key must be a resource id)
internal object ViewTreeOwnerTags {
    /**
     * Setting an owner again under this key replaces the earlier one.
     */
    val key = R.id.view_tree_saved_state_owner
}
