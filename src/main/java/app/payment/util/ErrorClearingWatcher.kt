/*
 * Hides and empties the given error label whenever the watched text changes, so an error shown
 * after validation disappears on the next edit.
 */
package app.payment.util

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

class ErrorClearingWatcher(

    val errorLabel: TextView

) : TextWatcher {

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        errorLabel.visibility = View.GONE
        errorLabel.text = ""
    }
}
