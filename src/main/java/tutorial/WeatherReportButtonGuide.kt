/*
 * Points the shared button guide at the report-weather button, with its own launch event name,
 * translated text and button name.
 */
package tutorial

import app.locale.Localizer
import app.ui.Button2

class WeatherReportButtonGuide internal constructor(host: GuideHost) :
    RadarOrReportGuide(host) {
    override fun findButton(): Button2 {
        return screen.reportWeatherButton
    }

    init {
        launchEventName = "ugc_weather_button_guide_launch"
        text = Localizer.translate("Fix Weather")
        buttonName = "reportWeatherButton"
    }
}
