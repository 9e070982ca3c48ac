/*
 * Provides a HUD button that opens the weather-report screen and is shown only for the home
 * location on mobile devices outside stage modes 2 and 3. Visibility is computed on the model
 * thread and applied through the button's thread controller, skipping disposed buttons. Location
 * and option changes both recompute it. Listeners exist only while the button is on a stage.
 */
package app.hud

import app.common.App
import app.diagnostics.Analytics2
import app.ui.Button2
import app.ui.scheme.BaseLandscapeView
import app.state.Devices
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

class ReportWeatherButton(val view: BaseLandscapeView) : Button2() {

    var reportVisible = false
        private set
    val locationListener = EventListener<Event> { updateVisibility() }
    private val optionsListener = EventListener<Event> { updateVisibility() }

    init {
        setLabel(null)
        setIcon(view.stage.getAtlas().getSprite("report_weather"))
        init()
    }

    private fun updateVisibility() {
        App.getModelThreadController().checkThread()
        // The report is offered only when the selected location id is exactly "#home".
        val isHome = YoModel.locationManager.selectedId == "#home"
        reportVisible = view.stageMode != 3 &&
                view.stageMode != 2 &&
                Devices.isMobileDevice() &&
                isHome
        // Applied on the button's thread. If the button was disposed before this runs, nothing is
        // changed.
        threadController.post { if (isDisposed) return@post; setVisible(reportVisible) }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val t = App.getModelThreadController()
        t.post {
            if (isDisposed) return@post
            // Visibility is synced once before the listeners are attached, so the button is
            // correct even if no change event follows.
            updateVisibility()
            YoModel.locationManager.onChange.add(locationListener)
            YoModel.options.onChange.add(optionsListener)
        }
    }


    override fun doStageRemoved() {
        super.doStageRemoved()
        App.getModelThreadController().post {
            YoModel.locationManager.onChange.remove(locationListener)
            YoModel.options.onChange.remove(optionsListener)
        }
    }

    override fun getStyleName(): String {
        return "ReportWeatherButton"
    }

    override fun onActivate() {
        // Logging, marking the feature as seen and opening the report screen run on the model
        // thread, in that order.
        App.getModelThreadController().post {
            Analytics2.logEvent("ugc_weather_button_action", null)
            GeneralOptions.markFeatureSeen("reportWeatherButton")
            view.settings.openReportWeather()
        }
    }

    companion object
}
