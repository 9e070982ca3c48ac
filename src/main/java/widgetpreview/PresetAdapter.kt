/*
 * RecyclerView adapter over a fixed list of widget presets. Each view holder receives the
 * adapter's click listener when the holder is created. Because of that, onItemClickListener must
 * be set before the list is attached. Changing it later only reaches holders created after the
 * change.
 */
package widgetpreview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import views.ViewUtils
import yo.app.R

class PresetAdapter(private val items: List<WidgetPreset>) : RecyclerView.Adapter<PresetViewHolder>() {
    var onItemClickListener: ((WidgetPreset) -> Unit)? = null

    override fun onBindViewHolder(holder: PresetViewHolder, position: Int) {
        val item = items[position]
        holder.bindItem(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetViewHolder {
        val itemView = ViewUtils.inflater(parent).inflate(R.layout.widget_preview_list_item, parent, false)
        val result = PresetViewHolder(itemView)
        // The listener is copied by value here, so later reassignment on the adapter does not
        // reach this holder.
        result.onItemClickListener = onItemClickListener
        return result
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // a separate view type per position, so view holders are never shared between items
        return position
    }
}
