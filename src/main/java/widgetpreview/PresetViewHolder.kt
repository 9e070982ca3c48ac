/*
 * One preset row: bindItem inflates the preset's preview layout into the preview container, sets
 * the title, and makes the container report clicks with that preset.
 */
package widgetpreview

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import views.ViewUtils
import yo.app.R

class PresetViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    var onItemClickListener: ((WidgetPreset) -> Unit)? = null

    fun bindItem(item: WidgetPreset) {
        val container = previewContainer
        // Cleared first so that rebinding to another preset does not stack a second preview
        // layout.
        container.removeAllViews()
        val layoutView = ViewUtils.inflater(itemView).inflate(item.layoutRes, container, false)
        container.addView(layoutView)
        titleView.text = item.title
        container.isClickable = true
        container.setOnClickListener { onItemClickListener?.invoke(item) }
    }

    /**
     * Looked up again on every access; requireViewById throws if the row layout lacks the id.
     */
    private val previewContainer: ViewGroup
        get() = itemView.requireViewById<ViewGroup>(R.id.preview)

    private val titleView : TextView
        get() = itemView.requireViewById<TextView>(R.id.title)
}
