package setup.wizard

import app.YoWindowApp
import app.hud.HudScreen
import app.landscape.stage.LandscapeStage
import app.state.Devices
import app.ui.scheme.BaseLandscapeView
import observable.LandscapeContext
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RenderTextureDrawer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.thread.TimerQueue
import rs.lib.mp.thread.timerQueue
import ui.scroll.DebugContainer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import yo.lib.mp.model.landscape.LandscapeTransform

/*
 * The landscape wizard's calls in the forms it uses: the window's HUD (its landscape view) and
 * that view's screen; the shown landscape with its view (the viewport), info and context.
 */

internal fun YoWindowApp.getHud(): BaseLandscapeView = glView

internal fun BaseLandscapeView.getScreen(): HudScreen = screen

/** The row at the bottom of the screen where the wizard puts its message and button. */
internal val HudScreen.pageContainer: DebugContainer
    get() = bottomContainer

/** Shows or hides the glass over the landscape ([HudScreen.setGlassVisible]). */
internal fun HudScreen.applyGlassVisibility(value: Boolean, index: Int = 2) = setGlassVisible(value, index)

internal fun DisplayContainer.getChildren(): ArrayList<DisplayObject> = children

/** The stage is the root of its display tree. */
internal val LandscapeStage.root: DisplayContainer
    get() = this

internal fun LandscapeStage.Companion.getInstance(): LandscapeStage = stage

internal fun LandscapeStage.getUiAtlas(): UiAtlas = UiAtlas(uiAtlas)

/** The UI atlas as the wizard takes its sprites: a missing sprite throws. */
internal class UiAtlas(private val atlas: TextureAtlas) {
    fun createSprite(name: String): TextureSprite = atlas.getSprite(name)
}

internal fun RenderTextureDrawer?.getFrame(): Rect2 = checkNotNull(this).frame

internal fun Rect2.getWidth(): Float = width

internal fun Rect2.getHeight(): Float = height

/** The landscape files are written where the app keeps them, which Android always has. */
internal fun Devices.isSupported(): Boolean = isAndroid()

/** The wizard's timer: the delayed callbacks of its GL thread, which start() runs when due. */
internal fun SetupWizard.getTimer(): TimerQueue = window.glThreadController.timerQueue

/** The landscape's content: its view, whose container holds the content in view pixels. */
internal fun Landscape.getContent(): LandscapeView = requireView()

internal fun Landscape.getViewport(): LandscapeView = requireView()

internal fun Landscape.getLandscape(): Landscape = this

internal fun Landscape.getMainInfo(): LandscapeInfo = requireInfo()

internal fun Landscape.getContext(): LandscapeContext = context

/** The landscape's model is its context (as the window's landscape has it). */
internal fun Landscape.getModel(): LandscapeContext = context

internal fun LandscapeContext.getSettings(): LandscapeSettings = LandscapeSettings(this)

/** The landscape's settings as the wizard turns them: its animation. */
internal class LandscapeSettings(private val context: LandscapeContext) {
    fun getAnimation(): AnimationSetting = AnimationSetting(context)
}

/** The landscape animates while its context plays. */
internal class AnimationSetting(private val context: LandscapeContext) {
    fun setEnabled(value: Boolean) {
        context.isPlay = value
    }
}

/** The landscape's show: the view's parallax movement. */
internal fun LandscapeContext.isShowEnabled(): Boolean = isParallaxEnabled

internal fun LandscapeContext.setShowEnabled(value: Boolean) {
    isParallaxEnabled = value
}

internal fun LandscapeInfoDelta.setManifest(value: Boolean) {
    manifest = value
}

internal fun LandscapeView.isAutoEnabled(): Boolean = autoScaleEnabled

internal fun LandscapeView.setAutoEnabled(value: Boolean) {
    autoScaleEnabled = value
}

/** The view's size in pixels: the manifest's size times the vector scale. */
internal fun LandscapeView.getPixelWidth(): Int = width

internal fun LandscapeView.getPixelHeight(): Int = height

/** The horizon in view pixels. */
internal fun LandscapeView.getHorizonLevel(): Int = horizonY

internal fun LandscapeView.applyTransform(transform: LandscapeTransform) = setUserTransform(transform)
