package widgetselect

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.host.YoHost
import app.locale.Localizer
import lifecycle.ActivityCallbacks
import yo.app.R

/**
 * The app's widgets on the home screen, one row each in the widget settings' list (widget_list):
 * its kind and its location. A tap selects the row and tells the activity the widget's id
 * (ActivityCallbacks.onSelectionChanged); refresh() reads the widgets again.
 */
class WidgetSelectController(private val activity: Activity) {
    private val listView: LinearLayout = activity.findViewById(R.id.widget_list)
    private var callbacks: ActivityCallbacks? = activity as? ActivityCallbacks
    private var selectedId = -1

    init {
        refresh()
    }

    fun refresh() {
        listView.removeAllViews()
        val controllers = YoHost.instance.settings.currentWidget()
        for (controller in controllers) {
            val info = controller.widgetInfo.info
            val row = TextView(activity)
            val location = controller.widgetInfo.location.info?.formatTitle() ?: info.locationId
            row.text = kindName(info.providerId) + " - " + location
            row.setPadding(ROW_PADDING, ROW_PADDING, ROW_PADDING, ROW_PADDING)
            row.setTypeface(null, if (info.infoId == selectedId) Typeface.BOLD else Typeface.NORMAL)
            row.setOnClickListener { select(info.infoId) }
            listView.addView(row)
        }
        listView.visibility = if (controllers.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun select(id: Int) {
        selectedId = id
        refresh()
        callbacks?.onSelectionChanged(id)
    }

    fun dispose() {
        callbacks = null
        listView.removeAllViews()
    }

    companion object {
        private const val ROW_PADDING = 24

        /** The widget kinds by provider id. */
        private fun kindName(providerId: Int): String = Localizer.get(
            when (providerId) {
                1 -> "Medium"
                2 -> "Small"
                3 -> "Forecast"
                4 -> "Inspector"
                5 -> "Clock"
                6 -> "Small clock"
                else -> "Widget"
            }
        )
    }
}
