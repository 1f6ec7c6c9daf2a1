package com.interswitchng.iswmobilesdk.shared.views.edittext

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * A card's expiry as MM/YY: the slash follows the month as it is typed.
 */
class CardExpiryEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    init {
        // Five characters fit MM/YY.
        filters = arrayOf(InputFilter.LengthFilter(5))
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val digits = s.filter { it.isDigit() }
                // Typing 1225 gives 12/25, and deleting back to 12 drops the slash.
                val formatted = if (digits.length > 2) "${digits.take(2)}/${digits.drop(2)}" else digits.toString()
                // Replacing only on a change stops the endless re-entry, since replace calls this
                // watcher again.
                if (formatted != s.toString()) s.replace(0, s.length, formatted)
            }
        })
    }

    /**
     * The month and the two-digit year, or null while the expiry is not a valid MM/YY.
     */
    fun expiry(): Pair<String, String>? {
        val parts = text.toString().split("/")
        if (parts.size != 2 || parts[0].length != 2 || parts[1].length != 2) return null
        // For example, 13/25 and 00/25 both give null.
        return if (parts[0].toInt() in 1..12) parts[0] to parts[1] else null
    }
}
