/*
 * cancel() sets the flag first, then runs onCancel if set.
 */
package payment

class CancelHandle {

    var cancelled: Boolean = false
    var onCancel: Runnable? = null

    fun cancel() {
        cancelled = true
        onCancel?.run()
    }
}
