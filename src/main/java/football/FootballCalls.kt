package football

import app.WindowBase
import app.YoWindowApp
import app.hud.HudScreen
import app.landscape.organizer2.BaseHostController
import app.landscape.stage.LandscapeStage
import app.landscape.stage.LandscapeTextureRepo
import app.task.SoundPool
import app.ui.SkinStyles
import app.ui.UiManager
import app.ui.scheme.BaseLandscapeView
import font.TextStyle
import observable.LandscapeContext
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.model.options.GameOptions

/*
 * The game's calls in the forms the football code uses (getters of properties, the window's
 * parts under the names the game gives them).
 */

internal fun FootballScreen.getFoot(): DragTracker = foot

internal fun BaseLandscapeView.getStage(): LandscapeStage = stage

internal fun BaseLandscapeView.getSettings(): WindowBase = settings

internal fun BaseLandscapeView.getWindow(): YoWindowApp = window

internal fun BaseLandscapeView.getScreen(): HudScreen = screen

/** True while the window is still loading (the weather of its location). */
internal fun BaseLandscapeView.isLoading(): Boolean = isBusy()

/** The stage's skin: its UI manager, with the scale and the styles. */
internal fun LandscapeStage.getSkin(): UiManager = uiManager

internal fun UiManager.getScale(): Float = scale

internal fun UiManager.getStyles(): SkinStyles = checkNotNull(skinStyles) { "no skin styles" }

internal fun SkinStyles.getTimeFontStyle(): TextStyle = timeFontStyle

/** The window's top inset (status bar, cutout), 0 for a window without insets. */
internal fun YoWindowApp.getTopInset(): Int = (this as? BaseHostController)?.insetTop ?: 0

/** A texture of the shared landscape sprites, by name. */
internal fun LandscapeTextureRepo.getTexture(name: String): RenderTextureDrawer? {
    val tree = checkNotNull(landscapeShareTask.spriteTree) { "shared landscape sprites not loaded" }
    return (tree.requireDob(name) as TextureSprite).getTexture()
}

/** The screen's sounds come from its landscape's context. */
internal fun HudScreen.getSoundManager(): LandscapeContext = landscapeController.landscapeContext

internal fun LandscapeContext.getSoundTask(): SoundPool? = soundPlayer

internal fun SoundPool.play(name: String, volume: Float, pan: Float, priority: Int) = playSound(name, volume, pan, priority)

internal fun GameOptions.Football.getHighScore(): Long = highScore

internal fun GameOptions.Football.setHighScore(value: Long) {
    highScore = value
}

internal fun GameOptions.Football.setPrizeGranted(value: Boolean) {
    isPrizeGranted = value
}
