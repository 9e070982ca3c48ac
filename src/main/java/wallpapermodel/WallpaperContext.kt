package wallpapermodel

import app.WindowModel
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The wallpaper's own model on the GL side: the location it shows and that location's live moment
 * model (time and weather), which the landscape and the weather panel read.
 */
class WallpaperContext : WindowModel("wallpaper") {
    /**
     * The model the wallpaper's weather panel shows.
     */
    val panelModel: MomentModel
        get() = momentModel
}
