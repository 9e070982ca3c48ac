/*
 * Exposes the Google map's UI settings through the app's UiSettings interface. Each getter and
 * setter reads or writes the rotate-gesture and zoom-control flags on yoGoogleMap.map.uiSettings,
 * so nothing is cached here.
 */
package yo.host.map

import app.geo.UiSettings

class YoGoogleMapUISettingsInstanceClosure2x1 internal constructor(private val yoGoogleMap: YoGoogleMap) : UiSettings {
    fun getRotateGesturesEnabled(): Boolean {
        return yoGoogleMap.map.uiSettings.isRotateGesturesEnabled
    }

    fun getZoomControlsEnabled(): Boolean {
        return yoGoogleMap.map.uiSettings.isZoomControlsEnabled
    }

    override fun isZoomControlsEnabled(): Boolean = getZoomControlsEnabled()

    override fun setRotateGesturesEnabled(value: Boolean) {
        yoGoogleMap.map.uiSettings.isRotateGesturesEnabled = value
    }

    override fun setZoomControlsEnabled(value: Boolean) {
        yoGoogleMap.map.uiSettings.isZoomControlsEnabled = value
    }
}
