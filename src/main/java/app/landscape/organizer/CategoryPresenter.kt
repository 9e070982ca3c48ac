/*
 * Draws the header of each category row from the ListRow's header name and fades the header by how
 * selected the row is, from half opacity up to full. Each view starts at half opacity and
 * focusable, and onSelectLevelChanged raises it as the selection level grows.
 */
package app.landscape.organizer

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import yo.app.R

class CategoryPresenter : RowHeaderPresenter() {

    // Alpha value of an unselected row.
    private val unselectedAlpha = 0.5f
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        val view = viewHolder?.view ?: return
        val titleView = view.findViewById<TextView>(R.id.title)!!
        // The item must be a ListRow; any other type makes this cast throw ClassCastException.
        val listRow = item as ListRow
        val headerItem = listRow.headerItem
        titleView.text = headerItem.name
    }

    override fun onSelectLevelChanged(vh: ViewHolder?) {
        if (vh != null) {
            // Linear blend from 0.5 to 1.0: selectLevel 0 gives 0.5, 0.5 gives 0.75, and 1 gives
            // full opacity.
            vh.view.alpha = unselectedAlpha + vh.selectLevel * (1f - unselectedAlpha)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup?): ViewHolder {
        val context = parent?.context
        // checkNotNull throws IllegalStateException when the parent is null, because then no
        // context or inflater can be found.
        val inflater = checkNotNull(context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE)) as LayoutInflater
        val view = inflater.inflate(R.layout.tv_organizer_category_layout, parent, false)
        view.setAlpha(unselectedAlpha)
        view.setFocusable(true)
        return ViewHolder(view)
    }

    override fun onUnbindViewHolder(holder: Presenter.ViewHolder?) {}

}
