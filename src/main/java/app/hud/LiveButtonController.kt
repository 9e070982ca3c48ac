package app.hud

import app.animation.SlideTweens
import app.interpolation.Tween
import app.ui.Button2
import layout.HorizontalLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment
import ui.scroll.DebugContainer

/**
 * The "live" button: while the window's moment is set away from now it slides in at the visible
 * x, and a tap brings the moment back to now; while the moment is live it rests at the hidden x,
 * off the screen's edge.
 */
class LiveButtonController(private val screen: HudScreen) {
    val button = Button2()
    val container = DebugContainer(HorizontalLayout())
    private var visibleX = 0
    private var hiddenX = 0
    private var tween: Tween? = null

    private val moment: Moment
        get() = screen.view.locationHolder.momentModel.moment

    private val momentListener = EventListener<Event> { updatePosition() }

    private val pressListener = EventListener<Event> {
        val moment = moment
        moment.goLive()
        moment.apply()
    }

    init {
        button.name = "yo-live-button"
        button.init()
        button.ensureLabel().setText(app.locale.Localizer.get("Live"))
        button.onPress.add(pressListener)
        container.addChild(button)
        moment.onChange.add(momentListener)
    }

    fun setVisibleX(x: Int) {
        visibleX = x
    }

    fun setHiddenX(x: Int) {
        hiddenX = x
    }

    /**
     * Places the button at once where the moment's state wants it, or slides it there while it is
     * already on screen.
     */
    fun updatePosition() {
        val x = (if (isShown()) visibleX else hiddenX).toFloat()
        if (container.x == x) return
        if (container.parent == null || !container.isVisible) {
            container.x = x
            return
        }
        val tween = tween ?: SlideTweens.slideHorizontal(container).also {
            it.setDuration(300)
            this.tween = it
        }
        if (tween.isRunning()) tween.cancel()
        tween.setTarget(x)
        tween.start()
    }

    private fun isShown(): Boolean = !moment.isLive() && screen.displayMode == 0

    fun update() {
        updatePosition()
    }

    fun dispose() {
        moment.onChange.remove(momentListener)
        button.onPress.remove(pressListener)
        tween?.cancel()
        container.dispose()
    }
}
