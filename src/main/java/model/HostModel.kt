package model

import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.ui.WeatherIconPicker
import yo.lib.mp.model.weather.WeatherManager
import yo.wallpaper2.WidgetOptions
import yo.widget.WidgetSettings

/**
 * The host's model, handed to YoHost by the Application: the location manager, the weather
 * manager, the weather icon picker and the widget settings that the host's widgets, notifications
 * and screens reach through YoHost.model. HostLoadTask calls init() once YoModel has loaded, and
 * YoHost.onHostLoad calls start(); while the model is started, a change of the widget settings is
 * saved with the options. stop() holds that back, e.g. while a location is being downloaded.
 */
class HostModel {
    val iconManager = WeatherIconPicker()
    private var started = false

    private val widgetChangeListener = EventListener<Any?> {
        if (started) {
            WidgetOptions.invalidate()
            YoModel.options.apply()
        }
    }

    val locationManager: LocationManager
        get() = YoModel.locationManager

    val weatherManager: WeatherManager
        get() = WeatherManager

    val weatherModel: WeatherManager
        get() = weatherManager

    val widgetSettings: WidgetSettings
        get() = WidgetOptions.widgets

    val widgetConfig: WidgetSettings
        get() = widgetSettings

    fun init() {
        widgetSettings.changeEvent.add(widgetChangeListener)
    }

    fun start() {
        started = true
    }

    fun stop() {
        started = false
    }
}
