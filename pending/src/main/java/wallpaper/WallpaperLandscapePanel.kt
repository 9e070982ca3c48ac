package wallpaper

import app.indicator.AppSkinTheme
import app.ui.Theme
import app.ui.registerHandler

class WallpaperLandscapePanel(uiManager :Theme) :  AppSkinTheme(uiManager){
    init {
        // Registers the landscape panel skin under this class's name.
        registerHandler(AppSkinTheme.LandscapePanelSkin(),"WallpaperLandscapePanel")
    }
}
