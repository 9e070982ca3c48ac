/*
 * Extends the title and summary row with a radio button, a progress view, and an optional
 * temperature with a weather icon. Taps on the radio or on the whole row are reported through
 * clickListener with the holder's current layout position.
 */
package app.weather.ui

import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import app.diagnostics.CrashReporter
import icons.WeatherIconSet
import views.ViewUtils
import yo.app.R
import weather.settings.IdNameItem

class ProviderItemViewHolder(itemView: View) : TitleSummaryViewHolder(itemView) {
    /**
     * Every access looks the view up again with requireViewById, which throws if the layout lacks
     * the id.
     */
    private val progressView: View
        get() = itemView.requireViewById(R.id.progress)
    private val radioButton: RadioButton
        get() = itemView.requireViewById(R.id.radio)
    private val temperatureView: TextView
        get() = itemView.requireViewById(R.id.temperature)
    private val iconView: ImageView
        get() = itemView.requireViewById(R.id.weather_icon)
    var clickListener: ((position: Int) -> Unit)? = null

    override fun bindItem(position: Int, item: IdNameItem) {
        super.bindItem(position, item)
        val info = item.info
        // A null info shows only the progress view. A non-null info with a blank name hides
        // progress, temperature and icon alike.
        val showTemperature = info != null && !info.name.isNullOrBlank()
        ViewUtils.setVisible(progressView, info == null)

        ViewUtils.setVisible(temperatureView, showTemperature)
        ViewUtils.setVisible(iconView, showTemperature)
        if (showTemperature && info != null) {
            ViewUtils.setVisible(temperatureView, showTemperature)
            temperatureView.text = info.name ?: ""
            // The icon resource id is computed as the icon set's base id plus iconCode.
            iconView.setImageResource(WeatherIconSet.getIconBase() + info.iconCode)
        }

        // layoutPosition is read when the click happens, not when binding, so a recycled holder
        // reports its current row. A -1 position is recorded to CrashReporter with the item's text
        // instead of being forwarded.
        radioButton.setOnClickListener {
            if (layoutPosition == -1) {
                CrashReporter.setStringKey("providerListItem", item.toString())
                CrashReporter.recordException(RuntimeException("Invalid position index"))
                return@setOnClickListener
            }
            val listener = clickListener
            listener?.invoke(layoutPosition)
        }
        radioButton.isChecked = item.isSelected
        // Row clicks at a position of -1 are dropped rather than passed on.
        itemView.setOnClickListener {
            if (layoutPosition == -1) return@setOnClickListener
            val listener = clickListener
            listener?.invoke(layoutPosition)
        }
    }
}
