package pelsaLix

import app.GameLauncher
import app.WindowBase
import app.YoWindowApp
import app.hud.HudScreen
import observable.LandscapeContext

// The forms the badges call the window and the HUD screen in.

/** All the eggs are found: the window shows the hunt's reward. */
internal fun WindowBase.openEggsCollected() = saveLandscape()

internal fun WindowBase.openLicenseManager() = showLicense()

internal fun WindowBase.showMessage(text: String) = showNotice("", text)

internal fun YoWindowApp.getGameLauncher(): GameLauncher = gameController

internal val HudScreen.rootContainer: HudScreen
    get() = this

/** What holds the egg hunt's model: the landscape context of the screen's landscape. */
internal val HudScreen.pelsaLixModelHolder: LandscapeContext
    get() = landscapeController.landscapeContext
