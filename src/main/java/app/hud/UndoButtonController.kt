/*
 * Drives a "Restore view" button that slides in while the landscape is being touched, stays for
 * ten seconds after the touch ends, and, when pressed, animates the landscape view back to a
 * transform chosen by the container mode. Every trigger leads to refreshVisibility: interaction
 * changes, hide-timer ticks, button releases, landscape switches and edit-mode changes.
 * refreshVisibility works out the wanted active state and acts only when that state flips. On a
 * flip it adds or removes the landscape listeners and slides the button toward shownX or hiddenX
 * through moveTo, which reuses a single tween. dispose detaches the listeners and stops the timer
 * and tween.
 */
package app.hud

import app.animation.SlideTweens
import app.common.Log2
import app.common.Task2
import app.interpolation.Animation2
import app.interpolation.AnimationListener
import app.interpolation.Tween
import app.landscape.stage.LandscapeStage
import app.locale.Localizer
import app.sound.DelayTimer
import app.ui.Button2
import kotlin.math.min
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.GlThreadController
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.gl.landscape.core.LandscapeTouchController
import yo.lib.mp.gl.landscape.core.editModeChange
import yo.lib.mp.gl.landscape.core.viewInfo
import yo.lib.mp.model.landscape.LandscapeTransform

class UndoButtonController(private val screen: HudScreen) {

    @get:JvmName("buttonValue") // getButton is the Java-style getter
    val button: Button2
    /**
     * Whether the button should currently be on screen; only refreshVisibility changes it.
     */
    private var active = false
    private var shownX = 0
    private var hiddenX = 0
    private var tween: Tween? = null
    private var hideTimer: DelayTimer? = null
    /**
     * One-shot flag from forceUpdate: the next state flip sets visibility directly instead of
     * sliding.
     */
    private var instantUpdate = false
    /**
     * Starts as NaN, which equals no value, so the first moveTo never takes the early return.
     */
    private var targetX = Float.NaN
    /**
     * Keeps the button visible while it slides, and at the end hides it unless it is active, so a
     * button slid to hiddenX is also invisible.
     */
    private val tweenListener = object : AnimationListener() {
        override fun onAnimationStart(animation: Animation2) {
            button.setVisible(true)
        }

        override fun onAnimationEnd(animation: Animation2) {
            button.setVisible(active)
        }

        override fun onAnimationCancel(animation: Animation2) {
        }

        override fun onAnimationRepeat(animation: Animation2) {
        }
    }
    /**
     * Each tick re-runs refreshVisibility, which reads the timer's isRunning to decide whether the
     * button may hide.
     */
    private val timerListener = EventListener<Event> {
        refreshVisibility()
    }


    init {
        val stage = stage
        val uiManager = stage.uiManager
        val baseSize = uiManager.getBaseSize()
        Localizer.localeChanged.add(::onLocaleChange)
        landscapeState.onInteractingChanged.add(::onLandscapeTransformingChange)

        button = Button2().apply {
            init()
            fontStyle = checkNotNull(uiManager.skinStyles).smallFontStyle
            setModel(screen.hudReadConflict)
            val icon = stage.getAtlas().getSprite("undo")
            ensureLabel().setMaxLines(0)
            // The label wraps at twice the UI base size.
            ensureLabel().setWrapWidth(baseSize * 2)
            setIcon(icon)
            onPress.add(::onAction)
            onStateChange.add(::onStateChange)
        }
        button.ensureLabel().setText(Localizer.translate("Restore view"))

        // active starts false, so this call changes something only if an interaction is already
        // under way.
        refreshVisibility()
    }

    private fun refreshVisibility() {
        val transforming = landscapeState.isInteracting
        // shown while transforming, while the hide timer runs or while pressed, and only in display mode 0
        var shouldBeActive = transforming || hideTimer?.isRunning == true || button.getState() == Button2.STATE_DOWN
        if (shouldBeActive) {
            if (screen.displayMode != 0) {
                shouldBeActive = false
            }
        }
        // The early return ensures the landscape listeners below are added once per activation and
        // removed once per deactivation.
        if (active == shouldBeActive) return
        active = shouldBeActive

        screen.invalidate()

        val c = screen.landscapeController.container
        if (active) {
            c.landscapeChanged.add(::onLandscapeSwitch)
            c.editModeChange.add(::onEditModeChange)
        } else {
            c.landscapeChanged.remove(::onLandscapeSwitch)
            c.editModeChange.remove(::onEditModeChange)
        }

        if (instantUpdate) {
            instantUpdate = false
            button.setVisible(shouldBeActive)
            return
        }

        if (shouldBeActive) {
            // Sliding in waits for the button to have a parent, while sliding out happens
            // regardless.
            if (button.parent != null) {
                moveTo(shownX.toFloat())
            }
        } else {
            moveTo(hiddenX.toFloat())
        }
    }

    private val stage: Stage
        get() = landscapeCore.requireStage()
    private val threadController: GlThreadController
        get() = landscapeCore.threadController

    private val landscapeState: LandscapeTouchController
        get() = landscapeCore.getTouchController()

    val landscapeController: Landscape
        get() = landscapeCore.getLandscape()

    val landscapeCore: LandscapeContainer
        get() = screen.landscapeNest

    private fun applyLabel() {
        val tf = checkNotNull(button.ensureLabel())
        tf.setText(Localizer.translate("Restore view"))
        button.invalidate()
    }


    /**
     * Picks the target transform by mode. The default transform is used unless the mode is
     * "manifest" or "none". "manifest" builds a fit-to-container scale with zero pan; for example,
     * an 800x600 container and a 1600x900 view give min(0.5, 0.667) = 0.5. "none" uses the
     * orientation's saved transform, falling back to the default.
     */
    private fun onAction(b: Event) {
        Log2.log("action")
        var t: LandscapeTransform?
        val controller = landscapeController.view
        val orientation = landscapeController.requireStage().orientation
        t = controller.defaultTransform

        if (landscapeCore.getMode() == "info") {
            landscapeCore.sendInfoUpdate(orientation, null)
        }

        if (landscapeCore.getMode() == "manifest") {
            val v = LandscapeTransform()
            val scale = min(landscapeCore.getWidth() / landscapeController.view.width, landscapeCore.getHeight() / landscapeController.view.height)
            v.scale = scale
            v.pan.x = 0f
            v.pan.y = 0f
            landscapeCore.sendManifestUpdate(orientation, v)
            t = v
        } else if (landscapeCore.getMode() == "none") {
            val transform = landscapeController.viewInfo.getOrientationInfo(orientation).transform
            t = transform ?: controller.defaultTransform
        }
        if (t != null) {
            controller.animateTo(t, 0.001f)
        }

        // Stopping the timer first lets the refresh hide the button unless a touch or press still
        // holds it.
        hideTimer?.stop()
        refreshVisibility()
    }

    /**
     * When an interaction ends while the button is shown, the 10000 hide timer is created once
     * with a single listener, then reset and restarted on each later end.
     */
    private fun onLandscapeTransformingChange(value: Any?) {
        val transforming = landscapeState.isInteracting
        if (!transforming && active) {
            var hideTimer = hideTimer
            if (hideTimer == null) {
                hideTimer = DelayTimer(10000, 1)
                hideTimer.onTick.addListener(timerListener)
                this.hideTimer = hideTimer
            }

            hideTimer.reset();
            hideTimer.start();
        }
        Log2.log("onLandscapeTransformingChange, b=" + transforming)

        refreshVisibility();
    }


    private fun onStateChange(e: Event) {
        // Only STATE_UP re-evaluates, letting a release hide the button once the press no longer
        // holds it.
        if (button.getState() == Button2.STATE_UP) {
            refreshVisibility()
        }
    }


    /**
     * The first call creates the tween and sets button.x directly without animating. Later calls
     * retarget the tween, cancel it if it is running and start it again.
     */
    private fun moveTo(x: Float) {
        if (targetX == x) return
        targetX = x
        var tween = tween
        if (tween == null) {
            tween = SlideTweens.slideHorizontal(button)
            tween.setDuration(500)
            this.tween = tween

            button.x = x
            tween.addListener(tweenListener)
        } else {
            tween.setTarget(x)
            if (tween.isRunning()) {
                tween.cancel()
            }
            tween.start()
        }
    }


    /**
     * While inactive, only the stored value changes; the next activation slides to it.
     */
    fun setShownX(x: Int) {
        if (shownX == x) return
        shownX = x
        if (active) {
            moveTo(x.toFloat())
        }
    }

    /**
     * Clears the hide timer so only a live interaction or a held press keeps the button shown;
     * landscape switches and edit-mode changes use it too.
     */
    fun reset() {
        hideTimer?.stop()
        refreshVisibility()
    }

    fun dispose() {
        button.onPress.remove(::onAction)
        button.onStateChange.remove(::onStateChange)
        Localizer.localeChanged.remove(::onLocaleChange)
        landscapeState.onInteractingChanged.remove(::onLandscapeTransformingChange)
        // These removals are guarded because refreshVisibility registers these listeners only
        // while the button is active.
        if (landscapeCore.landscapeChanged.hasLambda(::onLandscapeSwitch)) {
            landscapeCore.landscapeChanged.remove(::onLandscapeSwitch)

        }
        if (landscapeCore.editModeChange.contains(::onEditModeChange)) {
            landscapeCore.editModeChange.remove(::onEditModeChange)
        }

        hideTimer?.let {
            it.onTick.removeListener(timerListener)
            if (it.isRunning) {
                it.stop()
            }
            hideTimer = null
        }

        tween?.cancel()
    }

    fun isShown(): Boolean = active

    fun forceUpdate() {
        instantUpdate = true
        refreshVisibility()
    }

    /**
     * While active, only the stored value changes; the next deactivation slides to it.
     */
    fun setHiddenX(x: Int) {
        if (hiddenX == x) return
        hiddenX = x
        if (!active) {
            moveTo(x.toFloat())
        }
    }

    private fun onLandscapeSwitch(e: Event) {
        reset()
    }

    private fun onEditModeChange(e: Event) {
        reset()
    }

    /**
     * The label update is posted through the GL thread controller rather than run inside the
     * locale event.
     */
    private fun onLocaleChange(e: Event) {
        threadController.post(object : Task2 {
            override fun run() {
                applyLabel()
            }
        })
    }

    fun getButton(): Button2 {
        return button
    }

    fun isActive(): Boolean {
        return active
    }

    companion object
}
