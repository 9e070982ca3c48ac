/*
 * Shows the title of the selected location and refreshes it whenever the location manager reports
 * a change. build subscribes the listener and dispose removes it, so they must be called as a
 * pair. Changes are not applied inside the event: the listener posts to the host's thread
 * controller, which invalidates the host and then reruns update.
 */
package app.weather.panels

import font.TextField
import font.FontStyleFactory
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import yo.lib.mp.model.location.LocationInfoCollection

class LocationPanel : WeatherPanelBase() {
    private val textHolder = lazy {
        FontStyleFactory.create(getHost().getFontStyle()).apply {
            alignment = 0
        }
    }

    override fun build() {
        val locationManager = getHost().momentModel.location.locationManager
        locationManager.onChange.add(locationListener)
    }

    /**
     * Posting moves the host invalidation and the text change onto the host's thread controller,
     * out of the change event itself.
     */
    private val locationListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            getHost().getThreadController().post {
                getHost().invalidate()
                update()
            }
        }
    }

    override fun update() {
        val locationManager = getHost().momentModel.location.locationManager
        // Throws when no location info exists for the resolved id, so an unknown selection raises
        // an exception instead of leaving the previous title in place.
        val locationId = locationManager.resolveId(locationManager.selectedId)
        val info = LocationInfoCollection.getOrNull(locationId) ?: throw RuntimeException("info missing for locationId=${locationId}")
        val text = info.formatTitle()
        this.text.setText(text)
        applyColors()
    }

    private fun applyColors() {
        text.setColor(getHost().getTextColor())
        text.setAlpha(getHost().getTextAlpha())
    }

    override fun getView(): DisplayObject {
        return text
    }

    override fun refresh() {
        applyColors()
    }

    override fun dispose() {
        val locationManager = getHost().momentModel.location.locationManager
        locationManager.onChange.remove(locationListener)
    }

    private val text: TextField by textHolder
}
