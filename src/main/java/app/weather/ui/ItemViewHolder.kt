/*
 * Gives RecyclerView adapters an abstract bind step. The companion's create wraps a lambda, so a
 * holder can be made without writing a subclass.
 */
package app.weather.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import weather.settings.ListItem

abstract class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(position: Int, item: ListItem)

    companion object {
        fun create(itemView: View, onBind: ((Int, ListItem, View) -> Unit)): ItemViewHolder {
            return BindingItemViewHolder(itemView, onBind)
        }

        // Each bind passes this holder's own root view to the lambda as its third argument.
        private class BindingItemViewHolder(val view: View, val onBind: ((Int, ListItem, View) -> Unit)) : ItemViewHolder(view) {
            override fun bind(position: Int, item: ListItem) {
                onBind(position, item, view)
            }
        }
    }
}
