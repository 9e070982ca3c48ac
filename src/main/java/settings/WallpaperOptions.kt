package settings

import yo.lib.mp.model.options.Options
import yo.wallpaper2.FeatureFlags
import yo.wallpaper2.WallpaperOptions as WallpaperNode

/**
 * The app's options tree (YoModel.options): the shared tree with the host's own nodes, the live
 * wallpaper's and the notification's, so they load and save with it.
 */
class WallpaperOptions : Options() {
    init {
        Options.root.addChild(WallpaperNode)
        Options.root.addChild(FeatureFlags)
    }
}
