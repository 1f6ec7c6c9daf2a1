package app.sequences

/**
 * A sequence that returns the values from the underlying [sequence] that are results of applying the [transformer] function to the original values.
 */
internal class TransformingSequence<T, R>
constructor(private val sequence: Sequence<T>, private val transformer: (T) -> R) : Sequence<R>
{
    /**
     * Each call starts a fresh iterator over the source, so every pass reapplies the transformer.
     */
    override fun iterator(): Iterator<R> = object : Iterator<R> {
        val iterator = sequence.iterator()
        // The transform runs in next only, never in hasNext.
        override fun next(): R = transformer(iterator.next())
        override fun hasNext(): Boolean = iterator.hasNext()
    }

}
