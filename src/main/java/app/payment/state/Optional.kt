/*
 * Sealed optional type: Value holds a present item, Empty holds none.
 */
package app.payment.state

sealed class Optional<T> {
    data class Value<T>(val value: T) : Optional<T>()
    /**
     * Plain class, so two Empty instances are never equal.
     */
    class Empty<T> : Optional<T>()
}
