package app.hud

import app.ui.Button2
import app.ui.scheme.BaseLandscapeView
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Button with the window location's title, and the geo arrow while the location follows the
 * device; it follows the location's changes while on stage.
 */
class LocationButton(val view: BaseLandscapeView) : Button2() {
    private val geoIcon = view.stage.getAtlas().getSprite("geo-location-arrow")

    private val locationListener = EventListener<Event> {
        threadController.post {
            if (!isDisposed) update()
        }
    }

    init {
        fontStyle = checkNotNull(view.stage.uiManager.skinStyles).smallFontStyle
        setIcon(geoIcon)
        init()
    }

    override fun getStyleName(): String = "LocationButton"

    /**
     * The y the screen anchors the button at, in the screen's coordinates.
     */
    var anchorY = 0f
        private set

    fun setAnchorY(y: Float) {
        anchorY = y
    }

    /**
     * Scales the geo icon to the given height.
     */
    fun setIconSize(size: Float) {
        val h = geoIcon.getHeight() / geoIcon.getScaleY()
        if (h > 0f) geoIcon.setScale(size / h)
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        view.locationHolder.location.onChange.add(locationListener)
        update()
    }

    override fun doStageRemoved() {
        view.locationHolder.location.onChange.remove(locationListener)
        super.doStageRemoved()
    }

    private fun update() {
        val location = view.locationHolder.location
        ensureLabel().setText(location.info?.formatTitle() ?: "")
        setIconVisible(location.isGeoLocation)
        invalidate()
    }
}
