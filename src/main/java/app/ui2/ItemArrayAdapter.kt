/*
 * Adapts a list of Bank objects for a spinner-style widget and shows each bank's name in black
 * text, both in the closed view and in the dropdown. Rows come from ArrayAdapter's own inflation,
 * and then their text is overwritten with the name. getItem, getCount and getItemId read the items
 * list directly.
 */
package app.ui2

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import wallet.Bank

class ItemArrayAdapter(context: Context, layoutResourceId: Int,
                       textViewResourceId: Int, val items: List<Bank>) :
    ArrayAdapter<Bank>(context, layoutResourceId, textViewResourceId, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        // The row returned by the superclass must itself be a TextView, or this cast throws
        // ClassCastException.
        val textView = view as TextView
        textView.setTextColor(Color.BLACK)
        textView.setText(items.get(position).name);
        return textView

    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        val textView = view as TextView
        textView.setTextColor(Color.BLACK)
        textView.setText(items.get(position).name);
        return textView
    }

    override fun getItem(position: Int): Bank {
        return items.get(position)
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * The id is just the position, so the same bank gets a different id if the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
