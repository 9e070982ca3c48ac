package tutorial

import app.indicator.TemperatureIndicator
import app.ui.Button2
import app.ui.SkinStyles
import app.ui.UiControl
import app.ui.UiManager
import font.FontManager
import font.TextField
import font.TextStyle
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Stage
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/*
 * The tutorials' calls in the forms they use (getters and setters of properties).
 */

internal fun Stage.getUiManager(): UiManager = uiManager

/** The stage's width in pixels. */
internal fun Stage.getScreenWidth(): Float = width.toFloat()

/** The window's moment model for the location, in the form the tutorials read it (its moment). */
internal fun Location.getInfo(): MomentModel = checkNotNull(momentModel)

/** Dispatched when the control's size changes. */
internal val UiControl.onBoundsChange: Signal<Event>
    get() = sizeChanged

internal val UiControl.onVisibleChange: Signal<Event>
    get() = visibilityChanged

/** The indicator has made its text and is on stage. */
internal fun TemperatureIndicator.isReady(): Boolean = isInitialized && isOnStage

/** Lines wrap at the given width. */
internal fun TextField.setMaxWidth(value: Float) = setWrapWidth(value)

internal fun Button2.setAlphaPropertyName(value: String?) = setAlphaName(value)

internal fun Button2.setColorPropertyName(value: String?) = setColorName(value)

internal fun Button2.setFont(value: TextStyle) {
    fontStyle = value
}

internal fun Button2.setTextStyle(value: TextStyle) = setFont(value)

internal fun FontManager.getDefaultFont(): TextStyle = defaultFont

/** The skin's font styles, as the tutorials read them. */
internal val UiManager.fontStyle: SkinStyles
    get() = checkNotNull(skinStyles)

/** The tutorials' text style: the skin's medium font. */
internal val SkinStyles.size: TextStyle
    get() = mediumFontStyle
