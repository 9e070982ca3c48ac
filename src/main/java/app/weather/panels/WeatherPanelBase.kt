package app.weather.panels

import rs.lib.mp.pixi.DisplayObject

/**
 * One section of the classic weather panel (location, conditions, humidity, pressure...). The
 * panel sets itself as host, then calls build once, update on each moment change and refresh when
 * only the colours changed.
 */
abstract class WeatherPanelBase {
    private var host: WeatherPanel? = null

    fun getHost(): WeatherPanel = checkNotNull(host) { "panel is not attached" }

    fun setHost(value: WeatherPanel?) {
        host = value
    }

    abstract fun build()

    abstract fun update()

    open fun refresh() {
    }

    abstract fun dispose()

    abstract fun getView(): DisplayObject
}
