/*
 * Points a timed tooltip at a HUD button that subclasses supply through findButton. onLaunch logs
 * eventName and posts attachTooltip to the GL thread, which highlights the button's AlphaSkin,
 * shows the tooltip and re-anchors it after each layout. When the tooltip reports its end, the
 * feature may be marked seen and the guide finishes. onFinish then posts detachListeners to the GL
 * thread, which undoes each step of attachTooltip.
 */
package tutorial

import app.common.App
import app.diagnostics.Analytics2
import app.ui.AlphaSkin
import app.ui.Button2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.Rect2
import ui.scroll.Tooltip
import yo.lib.mp.model.options.GeneralOptions
import app.ui.upSkin
import app.hud.HudScreen

abstract class RadarOrReportGuide(host: GuideHost) : AbstractGuide(host) {
    var tooltipText: String? = null
    var featureId: String? = null
    var eventName: String? = null

    /**
     * Created only in attachTooltip on the GL thread; detachListeners checks isInitialized because
     * the guide can finish before the posted attach has run.
     */
    protected lateinit var tooltip: Tooltip

    protected var autoHide = false
    private val tmpPoint = PointF2()
    /**
     * Pressing the target button hides the tooltip early.
     */
    private val hideTooltipListener: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            tooltip.hide()
        }
    }

    /**
     * Re-anchors the tooltip to the button after each screen layout, as long as the tooltip is
     * still on stage.
     */
    private val layoutListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val button = targetView
            val rect = computeTooltipRect(button)
            if (tooltip.stage != null) {
                tooltip.updateFadeFrom(rect)
            }
        }
    }

    /**
     * align is read on the calling thread, and the feature is marked seen only when it equals 2;
     * the rest runs on the background thread, where finish() is called only while the guide is
     * active.
     */
    private val modeListener = EventListener<Any?> {
        val shown = tooltip.align == 2
        App.backgroundThread.post {
            val id = featureId
            if (shown && id != null) {
                GeneralOptions.markFeatureSeen(id)
            }
            if (active) {
                finish()
            }
        }
    }

    /**
     * Calls findButton() on every access; attach and detach rely on it returning the same button.
     */
    protected open val targetView: Button2
        get() = findButton()

    /**
     * The button the tooltip points at.
     */
    protected abstract fun findButton(): Button2

    protected val screen: HudScreen
        get() = rootSprite

    /**
     * The analytics event logged at launch (eventName).
     */
    var launchEventName: String?
        get() = eventName
        set(value) {
            eventName = value
        }

    /**
     * The tooltip's text (tooltipText).
     */
    var text: String?
        get() = tooltipText
        set(value) {
            tooltipText = value
        }

    /**
     * The name of the screen's button the guide points at.
     */
    var buttonName: String? = null
    /**
     * Added to the stage ticker: every tick sets autoHide.
     */
    private val stageListener = object : EventListener<Any> {
        override fun onEvent(event: Any) {
            autoHide = true
        }
    }

    override fun onFinish() {
        super.onFinish()
        // Teardown touches display objects, so it is posted to the GL thread.
        win.glThreadController.post { detachListeners() }
    }

    override fun onLaunch() {
        eventName?.let { Analytics2.logEvent(it, null) }
        win.glThreadController.post {
            // started is the base class's dispose guard: if the guide was disposed before this
            // runnable runs, nothing is attached.
            if (started) return@post
            attachTooltip()
        }
    }

    // Global bounds of the button, pulled back into view when it lies off-screen
    private fun computeTooltipRect(button: Button2): Rect2 {
        tmpPoint.x = 0f
        tmpPoint.y = 0f
        // Converts the button's local origin to global coordinates, reusing tmpPoint instead of
        // allocating.
        button.localToGlobal(tmpPoint, tmpPoint)
        val rect = Rect2(tmpPoint.x, tmpPoint.y, button.width, button.height)
        // Example: a button at global y=-80 with height 50 ends at -30, so top becomes -50 and its
        // bottom edge rests at 0.
        if (rect.top + rect.height < 0) {
            rect.top = -rect.height
        }
        if (rect.left + rect.width < 0) {
            rect.left = -rect.width
        }
        return rect
    }

    private fun detachListeners() {
        if (!this::tooltip.isInitialized) return
        val screen = rootSprite
        val target = targetView
        target.onPress.removeListener(hideTooltipListener)
        // The button's up skin must be an AlphaSkin; the cast fails otherwise.
        val skin = target.upSkin as AlphaSkin
        skin.deactivate()
        screen.onAfterLayout.removeListener(layoutListener)
        screen.requireStage().ticker.onTick.removeListener(stageListener)
        tooltip.onFinish.removeListener(modeListener)
        tooltip.dispose()
    }

    private fun attachTooltip() {
        val screen = rootSprite
        val stage = screen.requireStage()
        val scale = stage.uiManager.scale
        val button = targetView
        val skin = button.upSkin as AlphaSkin
        skin.activate()
        tooltip = Tooltip()
        tooltip.onFinish.add(modeListener)
        tooltip.setTooltipText(tooltipText)
        // Shown for 10000 ms, with the font size scaled by the stage's UI scale.
        tooltip.setDuration(10000L)
        tooltip.setFontStyle(scale * 250)
        tooltip.setAlphaVisible(button)
        tooltip.show()
        screen.addChild(tooltip)
        val rect = computeTooltipRect(button)
        tooltip.updateFadeFrom(rect)
        button.onPress.addListener(hideTooltipListener)
        screen.onAfterLayout.addListener(layoutListener)
        stage.ticker.onTick.addListener(stageListener)
    }
}
