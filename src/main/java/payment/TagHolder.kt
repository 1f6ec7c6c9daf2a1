package payment

/**
 * A plain class, not a data class, so equality is by reference.
 */
class TagHolder(
    val tag: String
)
