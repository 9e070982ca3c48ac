/*
 * Binds an IdNameItem's title and summary into two text views. Subclasses extend binding by
 * overriding bindItem and calling super.
 */
package app.weather.ui

import android.view.View
import android.widget.TextView
import views.ViewUtils
import yo.app.R
import weather.settings.IdNameItem
import weather.settings.ListItem

open class TitleSummaryViewHolder(itemView: View) : ItemViewHolder(itemView) {

    override fun bind(position: Int, item: ListItem) {
        // Any ListItem other than an IdNameItem throws here, so the adapter must supply only that
        // type.
        if (item !is IdNameItem) throw IllegalStateException("Check failed.");
        bindItem(position, item)
    }

    open fun bindItem(position: Int, item: IdNameItem) {
        val titleView = titleView
        titleView.text = item.title
        val summaryView = summaryView
        // A null or empty summary hides the summary view and sets its text to the empty string.
        val hasSummary = item.summary?.isNotEmpty() ?: false
        ViewUtils.setVisible(summaryView, hasSummary)
        summaryView.text = item.summary ?: ""
    }

    protected val summaryView: TextView
        get() = itemView.findViewById<TextView>(R.id.summary)!!

    protected val titleView: TextView
        get() = itemView.findViewById<TextView>(R.id.title)!!
}
