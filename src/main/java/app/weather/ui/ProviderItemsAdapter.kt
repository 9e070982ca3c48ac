package app.weather.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import weather.settings.ProviderItem
import yo.app.R

/**
 * The weather providers list: one row (weather_provider_item) per provider with its name, its
 * description and a radio checked for the selected one. A tap on a row reports its position.
 */
class ProviderItemsAdapter : RecyclerView.Adapter<TitleSummaryViewHolder>() {
    private val items = ArrayList<ProviderItem>()
    var onItemClick: ((Int) -> Unit)? = null

    fun setItems(list: List<ProviderItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TitleSummaryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.weather_provider_item, parent, false)
        // The row's weather preview is for stations; a provider row shows no progress for it.
        view.findViewById<View>(R.id.progress)?.visibility = View.GONE
        return TitleSummaryViewHolder(view)
    }

    override fun onBindViewHolder(holder: TitleSummaryViewHolder, position: Int) {
        val item = items[position]
        holder.bind(position, item)
        val radio = holder.itemView.findViewById<RadioButton>(R.id.radio)
        radio?.isChecked = item.isSelected
        val click = View.OnClickListener { holder.bindingAdapterPosition.let { if (it != -1) onItemClick?.invoke(it) } }
        radio?.setOnClickListener(click)
        holder.itemView.setOnClickListener(click)
    }
}
