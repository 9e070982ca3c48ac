/*
 * Renders one weather station row. It shows a summary line built from name, description and
 * distance. It shows the temperature with a weather icon, or a progress view while weather data is
 * missing. It also shows a radio for selection, a lock marker for paid stations, and an on/off
 * icon. Taps on the row and on the radio both report bindingAdapterPosition through onItemClick,
 * which the adapter sets. Child views are looked up by id on each access, and one summary builder
 * is reused across binds.
 */
package app.weather.ui

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import icons.WeatherIconBinder
import text.StringUtils
import views.drawableFor
import views.setVisible
import weather.settings.ListItem
import weather.settings.StationItem
import yo.lib.mp.model.YoModel

class StationViewHolder(itemView: View) : TitleSummaryViewHolder(itemView) {
    private val radio: RadioButton
        get() = itemView.requireViewById(IdRes.radio)

    private val progressView: View
        get() = itemView.requireViewById(IdRes.progress)

    private val temperatureView
        get() = itemView.requireViewById<TextView>(IdRes.temperature)

    private val icon
        get() = itemView.requireViewById<ImageView>(IdRes.icon)

    private val lockedView: View
        get() = itemView.requireViewById(IdRes.locked)

    private val weatherIcon
        get() = itemView.requireViewById<ImageView>(IdRes.weather_icon)

    private val summary = SpannableStringBuilder()

    private fun onTouch(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // Reports only on ACTION_UP and returns true for every event, so the radio never
            // toggles itself; its checked state comes only from item.isSelected.
            onItemClick?.invoke(this.bindingAdapterPosition)
        }
        return true
    }

    private fun onRowClick() {
        onItemClick?.invoke(this.bindingAdapterPosition)
    }

    /**
     * Joins whichever parts are present: name, then a space and the description, then " - " and
     * the distance. Example: name null, description "Park", distance NaN gives just "Park".
     */
    companion object SubtitleFormatter {

        fun format(stringBuilder: SpannableStringBuilder, item: StationItem): CharSequence {
            // Clearing drops the builder's earlier text and spans, so a reused builder starts
            // fresh.
            stringBuilder.clear()

            val name = item.name
            if (name != null) {
                stringBuilder.append(name)
            }

            val description = item.description
            if (description != null) {
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" ")
                }
                stringBuilder.append(description)
                if (item.isNearby) {
                    // The bold span covers only the description just appended, not the name before
                    // it.
                    val startIndex = stringBuilder.length - description.length
                    val endIndex = stringBuilder.length
                    stringBuilder.setSpan(
                        StyleSpan(Typeface.BOLD), startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }

            // A NaN distance means none is known, and that part is skipped. The value is
            // multiplied by 1000 before formatting.
            if (!item.distance.isNaN()) {
                val distance =
                    StringUtils.formatDistance("distance", item.distance * 1000, true)
                if (stringBuilder.isNotEmpty()) {
                    stringBuilder.append(" - ")
                }
                stringBuilder.append(distance)
            }

            // Returns the builder itself, so its text changes the next time the builder is reused.
            return stringBuilder
        }
    }

    var onItemClick: ((Int) -> Unit)? = null

    private fun bindSummary(item: StationItem) {
        summary.clear()
        format(summary, item)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun bind(position: Int, item: ListItem) {
        super.bind(position, item)
        item as StationItem
        bindSummary(item)
        val haveSummary = summary.isNotEmpty()
        summaryView.setVisible(haveSummary)
        if (haveSummary) {
            summaryView.text = summary
        }

        val info = item.weatherInfo
        // A blank text counts as no temperature. With info present but text blank, the
        // temperature, icon and progress are all hidden.
        val haveTemperature = info?.text?.isBlank()?.not() ?: false
        progressView.setVisible(info == null)
        temperatureView.setVisible(haveTemperature)
        weatherIcon.setVisible(haveTemperature)
        if (info != null) {
            temperatureView.text = info.text
            weatherIcon.setImageResource(WeatherIconBinder.iconResBase() + info.iconId)
        }

        radio.isChecked = item.isSelected
        radio.setOnTouchListener { _, event -> onTouch(event) }
        itemView.setOnClickListener { onRowClick() }

        // The lock shows for paid stations only when the license is not unlimited.
        val haveLocked = item.isPaidPws && YoModel.licenseManager.isUnlimited.not()
        lockedView.setVisible(haveLocked)

        // The radioOn drawable is used unless the item's icon is switched off.
        val drawable = itemView.drawableFor(iconStyle(item.isIconOff.not()))
        icon.setImageDrawable(drawable)
    }

    private fun iconStyle(isSelected: Boolean) =
        if (isSelected) {
            Background.radioOn
        } else {
            Background.radioOff
        }
}
