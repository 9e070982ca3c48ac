/*
 * Builds a settings screen that embeds the widget configuration layout and drives it through a
 * WidgetConfigurator, alongside a WidgetSelectController. The configurator's finish action
 * refreshes the select controller, and selection-range callbacks are passed to the configurator as
 * colour picker results. Permission results are also forwarded to the configurator. Every stop
 * pauses the configurator and saves the host settings. Pre-destroy disposes both controllers and
 * clears the configurator reference, so later forwarded callbacks do nothing.
 */
package yo.host.ui.options

import app.activity.BaseHostActivity
import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import lifecycle.ActivityCallbacks
import app.host.YoHost
import app.locale.Localizer
import app.util.CollectionUtil
import widget2.WidgetSettings
import widgetselect.WidgetSelectController
import yo.app.R
import yo.widget.WidgetConfigurator
import yo.widget.WidgetController

class WidgetSettingsActivity : BaseHostActivity<Fragment>(YoHost.instance.launchListener), ActivityCallbacks {
    private var widgetController: WidgetConfigurator? = null
    private lateinit var widgetSelectController: WidgetSelectController

    override fun initContent(savedInstanceState: Bundle?) {
        title = Localizer.translate("Widgets")
        setContentView(R.layout.widget_settings_layout)
        val configurationSection = findViewById<ViewGroup>(R.id.config_section)
        LayoutInflater.from(this).inflate(R.layout.widget_configuration_layout, configurationSection, true)
        val configurator = WidgetConfigurator(this)
        configurator.setHideLocation(true)

        val appWidgetManager = AppWidgetManager.getInstance(this)

        with(configurator) {
            // The SDK check must come first: isRequestPinAppWidgetSupported exists only from API
            // 26, and short-circuit evaluation keeps older devices from calling it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appWidgetManager.isRequestPinAppWidgetSupported) {
                setCreateMode(true)
            }
            widgetType = 6
            color = -100

            // The lambda reads the lateinit widgetSelectController only when it runs, and that
            // field is assigned at the end of initContent.
            finishAction = Runnable {
                widgetSelectController.refresh()
            }

            // flagOne is true when CollectionUtil.firstMatch returns a non-null result for the
            // current widgets under WidgetSupportCheck.
            setFeatureFlags(WidgetSettings().apply {
                val widget = YoHost.instance.settings.currentWidget()
                flagOne = CollectionUtil.firstMatch(widget, WidgetSupportCheck()) != null
            })

            initViews()
        }

        widgetController = configurator
        widgetSelectController = WidgetSelectController(this)
    }

    /**
     * Clearing widgetController turns the later safe calls in onStop and the permission and range
     * callbacks into no-ops.
     */
    override fun onPreDestroy() {
        widgetSelectController.dispose()
        widgetController?.onDestroy()
        widgetController = null
        super.onPreDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        widgetController?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private class WidgetSupportCheck : CollectionUtil.ItemCheck<WidgetController>() {
        /**
         * checkNotNull throws IllegalStateException if no item has been set.
         */
        override fun isSupported(): Boolean = checkNotNull(item).widgetInfo.options().type != 3
    }

    override fun onSelectionChanged(selectedId: Int) {
        // ignore
    }

    /**
     * The min and max of the range are passed unchanged as the colour picker result.
     */
    override fun onSelectionRangeChanged(min: Int, max: Int) {
        widgetController?.onColorPickerResult(min, max)
    }

    override fun onStop() {
        widgetController?.onPause()
        YoHost.instance.settings.save()
        super.onStop()
    }
}
