package app.savedstate

import android.view.View

/**
 * Stores the given [SavedStateOwner] as a tag on this [View].
 */
fun View.setViewTreeOwner(owner: SavedStateOwner?) {
    // A null owner stores null under the key, so later lookups return null.
    setTag(ViewTreeOwnerTags.key, owner)
}
