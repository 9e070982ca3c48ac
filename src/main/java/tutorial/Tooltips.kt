package tutorial

import app.ui.UiControl
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Rect2
import ui.scroll.Tooltip

// The tooltip's members under the names the guides call them by.

/**
 * Dispatched when the tooltip has faded out and left its parent.
 */
@Suppress("UNCHECKED_CAST")
internal val Tooltip.onFinish: Signal<Any?>
    get() = signal as Signal<Any?>

internal fun Tooltip.hide() = onMotionStateChanged()

internal fun Tooltip.setTooltipText(text: String?) = setText(text)

internal fun Tooltip.setDuration(ms: Long) = setAutoHideDelay(ms)

internal fun Tooltip.setFontStyle(maxWidth: Float) = setMaxWidth(maxWidth)

internal fun Tooltip.setAlphaVisible(target: UiControl) = setTarget(target)

internal fun Tooltip.updateFadeFrom(rect: Rect2) = setTargetRectangle(rect)
