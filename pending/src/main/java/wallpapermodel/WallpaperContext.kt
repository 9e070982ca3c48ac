package wallpapermodel

import app.host.YoHost
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The wallpaper's own model on the GL side: the location it shows and that location's live moment
 * model (time and weather), which the landscape and the weather panel read.
 */
class WallpaperContext {
    val location = Location(YoHost.getInstance().model.locationManager, "wallpaper")

    val momentModel = MomentModel(location, "wallpaper")

    /**
     * The model the wallpaper's weather panel shows.
     */
    val panelModel: MomentModel
        get() = momentModel

    fun dispose() {
        momentModel.dispose()
        location.dispose()
    }
}
