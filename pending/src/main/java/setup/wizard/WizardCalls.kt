package setup.wizard

import app.YoWindowApp
import app.hud.HudScreen
import app.ui.scheme.BaseLandscapeView

/*
 * The landscape wizard's calls in the forms it uses: the window's HUD (its landscape view) and
 * that view's screen.
 */

internal fun YoWindowApp.getHud(): BaseLandscapeView = glView

internal fun BaseLandscapeView.getScreen(): HudScreen = screen
