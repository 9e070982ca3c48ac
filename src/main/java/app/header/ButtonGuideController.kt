/*
 * Shows a tooltip guide next to a LandscapeButton and reports how it closed through stateEvents.
 * show() registers the controller on the button, swaps the button's tap action for showAction,
 * adds the Tooltip and subscribes to layout, resize and stage-motion signals. closeWithMode undoes
 * all of that and dispatches a ButtonGuideEvent with mode 1 (hide) or 2 (done). Because labelText
 * and tooltip are lateinit, the label must be set before show(), and show() must run before
 * hide().
 */
package app.header

import app.hud.LandscapeButton
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import ui.scroll.Tooltip
import app.locale.Localizer
import app.state.Devices
import app.hud.HudScreen

/**
 * Controller for popup near the hud button.
 */
class ButtonGuideController(private val button: LandscapeButton, private val tapAction: (() -> Unit)?) {
    companion object

    @set:JvmName("assignLabelText") // setLabelText is the callers' setter
    private lateinit var labelText: String
    private lateinit var tooltip: Tooltip

    /**
     * 1 - hide
     * 2 - done
     */
    @JvmField
    var stateEvents = Signal<ButtonGuideEvent>()

    @JvmField
    var mode = 1 // hide

    private val tmpPoint = PointF2()

    private val stateListener = rs.lib.mp.event.EventListener<Any> {
        // 2 - the tooltip motion is over
        if (tooltip.motionState == 2) {
            hide()
        }
    }

    /**
     * True while outsideTouchListener is attached to stage.onMotion, so the listener is removed at
     * most once, whether the guide ends by a touch or by closeWithMode.
     */
    private var tooltipShown = false

    private val outsideTouchListener: EventListener<PixiEvent> = rs.lib.mp.event.EventListener<PixiEvent> { e ->
        e as PixiEvent
        if (e.owner == button) return@EventListener
        val stage = parentContainer.requireStage()
        if (tooltipShown) {
            stage.onMotion.removeListener(this.outsideTouchListener)
            tooltipShown = false
        }

        when (mode) {
            1 -> hide()
            2 -> tooltip.setVisible(false)
            else -> throw RuntimeException("Unexpected action")
        }

    }

    private val layoutListener = rs.lib.mp.event.EventListener<Any?> {
        // Same rule as in show(): portrait with no device override hides the tooltip; otherwise it
        // is shown and re-aimed at the button's current rectangle.
        val hit = !tooltip.requireStage().isLandscape() && Devices.isNotOverridden()
        tooltip.setVisible(!hit)
        if (!hit) {
            val rect = getTooltipRect()
            tooltip.setTargetRectangle(rect)
        }
    }

    private val positionListener = rs.lib.mp.event.EventListener<Event> {
        val rect = getTooltipRect()
        tooltip.setTargetRectangle(rect)
    }

    private val parentContainer: HudScreen
        get() = button.view.screen

    private fun getTooltipRect(): Rect2 {
        val b = button
        val globalPoint = tmpPoint
        globalPoint.x = 0f
        globalPoint.y = 0f
        // The cleared point is the button's local origin, so the mapped point plus the button's
        // width and height gives the target rectangle.
        b.localToGlobal(globalPoint, globalPoint)
        var rect = Rect2(globalPoint.x, globalPoint.y, b.width, b.height)
        // A button that is fully off the left edge is clamped so its right side sits at 0; for
        // example, x = -50 and width 30 gives x = -30.
        if (rect.x + rect.width < 0) {
            rect.x = 0 - rect.width
        }
        if (rect.y < rect.height) {
            rect.y = 0 - rect.height
        }
        return rect
    }

    private fun closeWithMode(mode: Int) {
        button.tapAction = button.tapHandler
        button.onGuideHide()
        tooltip.dispose()
        if (tooltipShown) {
            parentContainer.requireStage().onMotion.removeListener(outsideTouchListener)
            tooltipShown = false
        }

        parentContainer.onAfterLayout.removeListener(positionListener)
        parentContainer.requireStage().sizeEvent.removeListener(layoutListener)

        button.setGuideController(null)
        stateEvents.dispatch(ButtonGuideEvent(this, mode))
    }

    /**
     * Where the tooltip stands: 1 above the button, 2 below it.
     */
    var position = 2

    fun setTitle(value: String) {
        setLabelText(value)
    }

    fun hideGuide() {
        hide()
    }

    fun setLabelText(value: String) {
        this.labelText = value
    }

    fun show() {
        // Only one guide is kept per button, so an existing one is closed with mode 1 first.
        button.getGuideController()?.hide()
        button.setGuideController(this)

        button.tapAction = showAction
        button.onGuideShow()

        parentContainer.onAfterLayout.addListener(positionListener)

        val parent = button.view.screen
        val stage = parent.requireStage()
        val density = stage.uiManager.dpiScale
        val tooltip = Tooltip()
        tooltip.setAlign(position)
        tooltip.signal.addPersistentListener(stateListener)
        tooltip.setMaxWidth(300 * density)
        tooltip.setText(Localizer.translate(labelText))

        this.tooltip = tooltip
        parent.addChild(tooltip)

        val rect = getTooltipRect()
        this.tooltip.setTargetRectangle(rect)
        val visible = stage.isLandscape() || !Devices.isNotOverridden()
        if (visible) {
            this.tooltip.show()
        } else {
            this.tooltip.showHidden()
        }

        tooltipShown = true
        stage.onMotion.addListener(outsideTouchListener)

        stage.sizeEvent.addListener(layoutListener)
    }

    fun hide() {
        closeWithMode(1)
    }

    /**
     * Replaces the button's tap while the guide is up: it runs the given tapAction, or the
     * button's own handler if none was given, then closes with mode 2.
     */
    private val showAction: () -> Unit = {
        if (tapAction != null) {
            tapAction.invoke()
        } else {
            button.tapHandler.invoke()
        }
        closeWithMode(2)
    }

    class ButtonGuideEvent(val controller: ButtonGuideController, val mode: Int) : Event("buttonGuide") {
        /**
         * The mode the guide closed with (1 - hide, 2 - done).
         */
        val state: Int
            get() = mode
    }

    /**
     * stateEvents, as the guides call it.
     */
    val changeEvent: Signal<ButtonGuideEvent>
        get() = stateEvents
}
