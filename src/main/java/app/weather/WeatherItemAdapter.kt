/*
 * Binds each WeatherItem to an ImageView row. The row shows the item's icon, uses its description
 * for accessibility and gets a tinted background while the item is selected. A tap hands the item
 * to the callback given to setOnItemClick.
 */
package app.weather

import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

/**
 * The weather choices of the report dialog as icons; the selected one is highlighted and a tap
 * goes to the click callback.
 */
class WeatherItemAdapter(private val items: List<WeatherItem>) : RecyclerView.Adapter<WeatherItemAdapter.Holder>() {
    private var onItemClick: ((WeatherItem) -> Unit)? = null

    class Holder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    fun setOnItemClick(callback: (WeatherItem) -> Unit) {
        onItemClick = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // 64 density-independent pixels converted to device pixels, e.g. 64 × 2.0 density gives a
        // 128 px tall row.
        val size = (64 * parent.resources.displayMetrics.density).toInt()
        val view = ImageView(parent.context)
        view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // resolveBitmapId may give 0 when no drawable matches the weather.
        holder.imageView.setImageResource(item.resolveBitmapId(holder.imageView.context))
        holder.imageView.contentDescription = item.description
        // A translucent tint (alpha 0x40 of 0xff) marks the selected item; the others stay
        // transparent.
        holder.imageView.setBackgroundColor(if (item.isSelected()) 0x4000a0ff else Color.TRANSPARENT)
        // onItemClick is read at tap time, so a callback set after binding still gets the taps.
        holder.imageView.setOnClickListener { onItemClick?.invoke(item) }
    }

    override fun getItemCount(): Int = items.size
}
