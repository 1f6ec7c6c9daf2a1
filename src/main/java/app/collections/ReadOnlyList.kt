package app.collections

/**
 * Returns [list] as a read-only list: the shared empty list or a one-element list where those fit,
 * else the list itself.
 */
fun <T> toReadOnlyList(list: List<T>): List<T> = when (list.size) {
    0 -> emptyList()
    // Sizes 0 and 1 get new immutable lists. Longer lists are returned as they are, so later
    // changes to them still show.
    1 -> listOf(list[0])
    else -> list
}
