/*
 * Binds each PropertyItem to a row inflated from layoutId, filling the platform title and summary
 * views. Rows handed back for reuse are refilled rather than inflated again.
 */
package location

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import uikit.PropertyItem

/**
 * Shows property rows in a list: the title and, when there is one, the summary under it.
 */
class PropertyAdapter(context: Context, private val layoutId: Int, items: List<PropertyItem>) :
    ArrayAdapter<PropertyItem>(context, layoutId, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A reused row keeps whatever it showed before, so each call must set the title, the
        // summary text and the summary's visibility.
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutId, parent, false)
        val item = getItem(position)!!
        view.findViewById<TextView>(android.R.id.title)!!.text = item.title
        val summary = view.findViewById<TextView>(android.R.id.summary)!!
        summary.text = item.summary
        summary.visibility = if (item.summary.isNullOrEmpty()) View.GONE else View.VISIBLE
        return view
    }
}
