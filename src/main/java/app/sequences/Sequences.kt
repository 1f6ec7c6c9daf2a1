package app.sequences

import app.collections.toReadOnlyList

/**
 * Returns a sequence which performs a transformation given [transform] function on each element
 * of the original sequence.
 */
public fun <T, R> Sequence<T>.map(transform: (T) -> R): Sequence<R>
{
    // Lazy: transform runs once per element on each pass, not here.
    return TransformingSequence(this, transform)
}


public fun <T> Sequence<T>.toList(): List<T> {
    // Reads the whole sequence first, so an infinite sequence never returns.
    return toReadOnlyList(toMutableList())
}
/**
 * Appends all elements to the given [destination] collection.
 */
public fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    // Elements are added in iteration order, and the destination's own rules decide duplicates.
    for (item in this) {
        destination.add(item)
    }
    return destination
}
/**
 * Returns a [MutableList] filled with all elements of this sequence.
 */
public fun <T> Sequence<T>.toMutableList(): MutableList<T> {
    return toCollection(ArrayList<T>())
}
