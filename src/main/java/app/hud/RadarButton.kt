/*
 * Provides a HUD button that opens the radar and switches its icon between a map and a radar
 * glyph, depending on the selected location's country. Model state is read only on the model
 * thread, guarded by checkThread. Each visual change is then posted to the button's own thread
 * controller and skipped if the button was disposed in between. Listeners on location changes and
 * remote config are attached when the button joins a stage and detached when it leaves, both on
 * the model thread.
 */
package app.hud

import app.common.App
import app.diagnostics.Analytics2
import app.ui.Button2
import app.ui.scheme.BaseLandscapeView
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.options.GeneralOptions

class RadarButton(val view: BaseLandscapeView) : Button2() {

    private val mapIcon = view.stage.getAtlas().getSprite("ic_map_white_24dp")
    val radarIcon = view.stage.getAtlas().getSprite("ic_radar_white_24dp")
    var radarVisible = false
        private set
    /**
     * This listener reruns the visibility check whenever the remote config changes.
     */
    private val configListener = EventListener<Event> { updateVisibility() }
    val locationChangeListener = EventListener<Event> { updateIcon() }

    init {
        setInteractive(true)
        setLabel(null)
        init()
        setIcon(mapIcon)
    }

    private fun updateIcon() {
        val t = App.getModelThreadController()
        t.checkThread()

        // The selected location must resolve to an id. If it does not, checkNotNull throws on the
        // model thread.
        val locationId = checkNotNull(YoModel.locationManager.resolveId(YoModel.locationManager.selectedId))
        val locationInfo = LocationInfoCollection.get(locationId)
        // The radar icon is used for US locations and for any country that LocationConstants
        // accepts as a radar country.
        val isUSA = locationInfo.isUsa ||
                LocationConstants.isRallelixRadarCountry(locationInfo.countryId)
        threadController.post { if (isDisposed) return@post; setIcon(if (isUSA) radarIcon else mapIcon) }
    }

    private fun updateVisibility() {
        val t = App.getModelThreadController()
        t.checkThread()
        // The button is shown only when the stage mode is neither 2 nor 3, maps are available, and
        // both remote config flags are true.
        radarVisible = view.stageMode != 3 &&
                view.stageMode != 2 &&
                YoModel.isMapAvailable &&
                YoModel.remoteConfig.getBoolean("rallelix_radar_enabled") &&
                YoModel.remoteConfig.getBoolean("show_radar_button")
        threadController.post { if (isDisposed) return@post; setVisible(radarVisible) }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // Subscription and the first icon and visibility sync run on the model thread. They are
        // skipped if the button is disposed before the post runs.
        App.getModelThreadController().post {
            if (isDisposed) return@post
            YoModel.locationManager.onChange.add(locationChangeListener)
            YoModel.remoteConfig.onChange.add(configListener)
            updateIcon()
            updateVisibility()
        }
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        App.getModelThreadController().post {
            YoModel.locationManager.onChange.remove(locationChangeListener)
            YoModel.remoteConfig.onChange.remove(configListener)
        }
    }

    override fun getStyleName(): String {
        return "RadarButton"
    }

    override fun onActivate() {
        // Logging, marking the feature as seen and opening the radar all run on the model thread,
        // in that order.
        App.getModelThreadController().post {
            Analytics2.logEvent("radar_button_action", null)
            GeneralOptions.markFeatureSeen("radarButton")
            view.settings.openRadar()
        }
    }

    companion object
}
