package pelsaLix

import app.WindowModel
import app.landscape.stage.LandscapeStage
import app.ui.SkinStyles
import app.ui.UiManager
import font.TextStyle
import observable.LandscapeContext
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureAtlas
import ui.scroll.Tooltip
import yo.lib.mp.model.location.moment.MomentModel
import java.util.Calendar

// The forms the badges call the window model, stage, skin, tap listener and tooltip members in.

internal val WindowModel.moment: MomentModel
    get() = momentModel

internal val WindowModel.timeModel: MomentModel
    get() = momentModel

internal fun WindowModel.getMomentModel(): MomentModel = momentModel

/** The moment of the landscape context, as a GMT calendar. */
internal val LandscapeContext.calendar: Calendar
    get() = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT")).also {
        it.timeInMillis = momentModel.moment.getGmt()
    }

internal val LandscapeStage.atlas: TextureAtlas
    get() = getAtlas()

internal fun LandscapeStage.getTextureAtlas(): TextureAtlas = getAtlas()

internal fun Stage.getUiManager(): UiManager = uiManager

internal val Stage.theme: UiManager
    get() = uiManager

internal val UiManager.skin: SkinStyles
    get() = checkNotNull(skinStyles)

@JvmName("skinOf")
internal fun UiManager.getSkin(): SkinStyles = skin

internal val UiManager.fontStyles: SkinStyles
    get() = skin

internal val SkinStyles.defaultFont: TextStyle
    get() = mediumFontStyle

internal val SkinStyles.textStyle: TextStyle
    get() = mediumFontStyle

internal val SkinStyles.tooltipStyle: TextStyle
    get() = smallFontStyle

internal fun TapListener.attach(dob: DisplayContainer, handler: TapListener.TapHandler) = start(dob, handler)

internal fun TapListener.detach() = stop()

/** Applies the skin's tooltip style (pointer, colour, font) before the tooltip is shown. */
internal fun Tooltip.prepare() = init()

internal val Tooltip.dispatcher: Signal<Any>
    get() = signal

internal fun Tooltip.setGlobalBounds(bounds: Rect2) = setTargetRectangle(bounds)

/** Takes the tooltip away (it fades out). */
internal fun Tooltip.reset() = onMotionStateChanged()

internal fun Calendar.toMillis(): Long = timeInMillis

/** Clears every field, before the caller sets the time. */
internal fun Calendar.reset() = clear()
