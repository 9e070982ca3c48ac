/*
 * Skin theme that, when constructed, registers a LandscapePanelSkin under the key
 * "WallpaperLandscapePanel".
 */
package wallpaper

import app.indicator.AppSkinTheme
import app.ui.UiManager

class WallpaperLandscapePanel(uiManager: UiManager) : AppSkinTheme(uiManager) {
    init {
        registerHandler(LandscapePanelSkin(), "WallpaperLandscapePanel")
    }
}
