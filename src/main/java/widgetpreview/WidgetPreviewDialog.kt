/*
 * Bottom sheet that lists the widget presets and reports the one the user taps. onCreateDialog
 * opens the sheet fully expanded and skips the collapsed state. onViewCreated fills the list with
 * a PresetAdapter over the companion's presets. Its tap handler dismisses the sheet and then
 * forwards the preset to onPresetSelected. The callback is a plain field that is not saved in
 * state, so a fragment restored after re-creation has it null until the host sets it again.
 */
package widgetpreview

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.locale.Localizer
import app.state.Devices
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import yo.app.R
import yo.widget.clock.ClockSmallWidgetConfigurationActivity
import yo.widget.clock.ClockSmallWidgetProvider
import yo.widget.clock.ClockWidgetConfigurationActivity
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetConfigurationActivity
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.MiniWidgetConfigurationActivity
import yo.widget.small.MiniWidgetProvider
import yo.widget.small.NanoWidgetConfigurationActivity
import yo.widget.small.NanoWidgetProvider

class WidgetPreviewDialog : BottomSheetDialogFragment() {
    /**
     * Set by the host before showing; while it is null, a tap only dismisses the sheet.
     */
    @JvmField
    var onPresetSelected: ((WidgetPreset) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        if (dialog is BottomSheetDialog) {
            if (Devices.isNotOverridden()) {
                // The sheet height is capped at half the screen height in pixels, for example 1920
                // gives 960, only when Devices.isNotOverridden() is true.
                dialog.behavior.maxHeight = resources.displayMetrics.heightPixels / 2
            }
            // With the collapsed state skipped, dragging the sheet down hides it instead of
            // stopping at a peek height.
            dialog.behavior.setSkipCollapsed(true)
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The fragment's own layoutInflater is used instead of the passed one; container only
        // supplies layout params, and the view is not attached to it here.
        return layoutInflater.inflate(R.layout.widget_preview_list_container, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the host callback so that the destroyed fragment keeps no reference to it.
        onPresetSelected = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A local copy, because the property below looks the view up on each access.
        val recyclerView = recyclerView
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // presets is a getter, so this builds a fresh list whose titles are translated at this
        // moment.
        val adapter = PresetAdapter(presets)
        // Must be assigned before the adapter is set on the list, since PresetAdapter copies it
        // into each holder it creates. dismiss() runs before the callback, so the sheet is already
        // closing when the host reacts.
        adapter.onItemClickListener = { item ->
            dismiss()
            onPresetSelected?.invoke(item)
        }
        recyclerView.adapter = adapter

        titleView.text = Localizer.translate("Widgets")
    }

    /**
     * requireView() throws if there is no view yet or anymore, and !! throws if the layout lacks
     * R.id.list.
     */
    private val recyclerView: RecyclerView
        get() = requireView().findViewById<RecyclerView>(R.id.list)!!

    private val titleView : TextView
        get() = requireView().findViewById<TextView>(R.id.title)!!

    companion object {

        /**
         * Built anew on every read, in the order the list shows them; each entry pairs a
         * translated title with its provider, configuration activity, icon and preview layout.
         */
        val presets: List<WidgetPreset>
            get() {
                val items = ArrayList<WidgetPreset>()

                items.add(
                    WidgetPreset(
                        R.drawable.nano_widget_preview,
                        Localizer.translate("Small"),
                        NanoWidgetProvider::class.java,
                        NanoWidgetConfigurationActivity::class.java,
                        R.layout.nano_widget_preview
                    )
                )

                items.add(
                    WidgetPreset(
                        R.drawable.mini_widget_preview,
                        Localizer.translate("Medium"),
                        MiniWidgetProvider::class.java,
                        MiniWidgetConfigurationActivity::class.java,
                        R.layout.mini_widget_preview
                    )
                )

                items.add(
                    WidgetPreset(
                        R.drawable.forecast_widget_preview,
                        Localizer.translate("Forecast"),
                        ForecastWidgetProvider::class.java,
                        ForecastWidgetConfigurationActivity::class.java,
                        R.layout.forecast_widget_preview
                    )
                )

                items.add(
                    WidgetPreset(
                        R.drawable.inspector_widget_preview,
                        Localizer.translate("Inspector"),
                        InspectorWidgetProvider::class.java,
                        InspectorWidgetConfigurationActivity::class.java,
                        R.layout.inspector_widget_preview
                    )
                )

                items.add(
                    WidgetPreset(
                        R.drawable.clock_widget_preview,
                        Localizer.translate("Clock"),
                        ClockWidgetProvider::class.java,
                        ClockWidgetConfigurationActivity::class.java,
                        R.layout.clock_widget_preview
                    )
                )

                items.add(
                    WidgetPreset(
                        R.drawable.clock_small_widget_preview,
                        Localizer.translate("Small clock"),
                        ClockSmallWidgetProvider::class.java,
                        ClockSmallWidgetConfigurationActivity::class.java,
                        R.layout.clock_small_widget_preview
                    )
                )

                // Each read returns a new list, so changes a caller makes to it do not affect
                // later reads.
                return items
            }
    }

}
