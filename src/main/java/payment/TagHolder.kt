/*
 * Wraps a fixed tag so debug messages can be logged briefly.
 */
package payment

import android.util.Log

class TagHolder(
    val tag: String
) {
    fun d(message: String) {
        Log.d(tag, message)
    }
}
