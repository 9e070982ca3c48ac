/*
 * Sets up the shared button guide for the radar button. Its text has a title that depends on the
 * selected home location.
 */
package tutorial

import app.locale.Localizer
import app.ui.Button2
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationConstants
import yo.lib.mp.model.location.LocationInfoCollection

class RadarButtonGuide(host: GuideHost) : RadarOrReportGuide(host) {
    init {
        launchEventName = "radar_button_guide_launch"
        buttonName = "radarButton"

        val home = YoModel.locationManager
        // If the selected id resolves to null, checkNotNull throws during construction.
        var homeId = home.resolveId(home.selectedId)
        val id = checkNotNull(homeId)
        var info = LocationInfoCollection.get(id)
        // USA locations and Rallelix radar countries get the title "Radar"; all others get "Map".
        var isRallelixRadar = info.isUsa || LocationConstants.isRallelixRadarCountry(info.countryId)
        var title = Localizer.translate("Map")
        if (isRallelixRadar) title = Localizer.translate("Radar")
        text = title + "\n" + Localizer.translate("See where rain and clouds are moving.")
    }

    override fun findButton(): Button2 {
        return screen.radarButton
    }
}
