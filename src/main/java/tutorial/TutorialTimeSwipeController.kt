/*
 * Runs a swipe-through-time tutorial on top of the landscape screen, built entirely by start() and
 * torn down by stop(). start() adds a finger sprite, an arrow sprite, a description label and a
 * close button, then subscribes to drag start and stop on the arrow panel's touch controller,
 * moment changes, locale changes and screen layout. The shared step field moves from 1 (swipe) to
 * 2 (one more) to 3 (press LIVE) to 4 (done), and layout(), updateDescription() and tick() all
 * branch on it. A DelayTimer calls tick() every 16 ms to animate the finger and arrow and to end
 * the tutorial once the 10-second inactivity deadline passes. stop() removes the listeners and
 * sprites and dispatches changeEvent.
 */
package tutorial

import app.YoWindowApp
import app.common.App
import app.common.Log2
import app.state.Devices
import app.diagnostics.CrashReporter
import app.locale.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.TextureSprite
import app.sound.DelayTimer
import app.ui.AlphaSkin
import app.ui.Button2
import kotlin.math.abs
import kotlin.math.min
import app.ui.alphaName
import app.ui.colorName
import yo.lib.mp.gl.landscape.core.touchController

/**
 * Holds the window for its whole lifetime. Every sprite and listener is created or attached in
 * start(), so no other method that touches them may run before start().
 */
class TutorialTimeSwipeController(win: YoWindowApp) {
    /**
     * Dispatched with null at the end of every stop() that follows a start(), whether the tutorial
     * finished, was closed or timed out.
     */
    val changeEvent = Signal<Any?>()

    private val window: YoWindowApp

    /**
     * Set by start() and never cleared, so any later start() records an IllegalStateException
     * before the step check decides whether to run.
     */
    private var started = false

    /**
     * 0 means not running; 1 to 4 are the tutorial stages described in the overview.
     */
    private var step: Int = 0
    /**
     * Set to 1 only when tick() ends the tutorial because the deadline passed.
     */
    private var restartPending = 0

    /**
     * Set by the close button and by hideFinger(); a timeout leaves it false.
     */
    var finished = false

    /**
     * Dispatched when the tutorial ends.
     */
    val onFinish: Signal<Any?>
        get() = changeEvent

    /**
     * True when the tutorial ended done (closed, or back to live time at its last step) rather
     * than timed out.
     */
    val isComplete: Boolean
        get() = finished

    /**
     * When true, the timer is never started, the arrow stays fully opaque, the finger is frozen in
     * one pose and the label sits 5 * scale higher.
     */
    var isCompact = false
    private var swipeCount: Int = 0
    /**
     * Local moment time at the last drag start; 0 means no drag has started yet.
     */
    private var lastWeatherTime: Long = 0
    private lateinit var fingerImage: TextureSprite
    private lateinit var arrowMc: TextureSprite
    private lateinit var descriptionLabel: Button2
    private lateinit var closeButton: Button2
    private var fingerScale: Float = 0.0F
    private lateinit var timer: DelayTimer
    private var startTime: Long = 0
    /**
     * Absolute time in milliseconds after which tick() stops the tutorial; moved forward by
     * resetDeadline().
     */
    private var specialDeadline: Long = 0

    init {
        this.window = win
    }

    /** Shows the tutorial (the debug menu's entry). */
    fun show() = start()

    private var enabled = true

    /** Off, open() leaves the tutorial hidden. */
    fun setEnabled(value: Boolean) {
        enabled = value
    }

    /** Shows the tutorial over the screen (the store shots' call), unless it is off or shown. */
    fun open() {
        // A non-zero step means the tutorial is already on screen, so a second call does nothing.
        if (enabled && step == 0) start()
    }

    fun close() = stop()

    fun start() {
        // The exception is only recorded; execution continues to the step check below.
        if (started) CrashReporter.instance.recordException(IllegalStateException("TutorialTimeSwipeController start() for the second time"))
        this.started = true

        // After stop() the step is 0 again, so a restart passes this check.
        if (this.step != 0) {
            Log2.logSevere("TutorialTimeSwipeController is running")
            return
        }

        val landscapeView = this.window.landscapeView
        val screen = landscapeView.screen

        val stage = landscapeView.stage
        val theme = stage.uiManager
        val scale = theme.dpiScale

        // finger
        fingerScale = ScaleFactor.scale()

        val atlas = window.atlas ?: error("Required value was null.")
        fingerImage = atlas.getSprite("finger").also { f ->
            f.setPivotX(72.0f)
            f.setPivotY(7.0f)
            f.setRotation(0.5235988f)
            f.setScaleX(fingerScale * scale)
            f.setScaleY(fingerScale * scale)
            screen.addChild(f)
        }


        // arrow
        val arrow = atlas.getSprite("swipe_arrow").also {
            it.setPivotX(it.width / 2)
            val sx = fingerScale * scale
            it.setScaleX(sx)

            // In right-to-left locales the arrow is mirrored by a negative horizontal scale; the
            // pivot at half its width keeps it in place.
            if (Localizer.isRtl) {
                it.setScaleX(-sx)
            }
            it.setScaleY(sx)
            screen.addChild(it)
        }
        arrowMc = arrow


        // text messages
        val descriptionLabel = Button2().also {
            it.alphaName = "alpha"
            it.colorName = "color"
            it.isInteractive = false
            it.fontStyle = theme.fontStyle.size
            it.setModel(screen.hudReadConflict)
            screen.addChild(it)
        }
        this.descriptionLabel = descriptionLabel

        // close button
        this.closeButton = Button2().also {
            it.name = "close-button"
            it.initialize()

            it.contentWidth = 50 * scale
            it.contentHeight = 50 * scale
            screen.addChild(it)

            it.onPress.add(closeListener)

        }

        // Every later screen layout repositions the tutorial elements through layout().
        screen.onAfterLayout.add(layoutListener)

        // start
        this.step = 1
        // Starts the first 10-second window; each drag and moment change pushes it back.
        resetDeadline()
        swipeCount = 0
        updateDescription()

        // The label starts transparent and fades in.
        descriptionLabel.setAlpha(0.toFloat())
        descriptionLabel.fadeTo(1.toFloat())

        val arrowPanel = screen.arrowPanel
        val touchController = arrowPanel.touchController
        // A drag start hides the finger and records the time; a drag stop measures how far time
        // moved.
        touchController.onDragStart.add(weatherStartListener)
        touchController.onDragStop.add(weatherChangeListener)
        window.model.momentModel.moment.onChange.add(momentListener)

        Localizer.localeChanged.add(languageListener)

        layout()

        startTime = App.getTimeMillis()

        // A 16 ms delay gives roughly 60 ticks per second while the finger animates.
        timer = DelayTimer(16)

        timer.onTick.add(this@TutorialTimeSwipeController.timerListener)
        // One tick runs even in compact mode, which draws the finger in its fixed pose.
        tick()
        if (!isCompact) {
            this@TutorialTimeSwipeController.timer.start()
        }
    }

    private val momentListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            resetDeadline()
            // Any moment change counts as activity; at step 3, returning to live time completes
            // the tutorial.
            if (step == 3 && window.model.momentModel.moment.isLive()) {
                hideFinger()
            }
        }
    }

    private val languageListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // Relabelling and layout are posted to the GL thread controller rather than run on the
            // thread that raised the locale event.
            window.glThreadController.post {
                updateDescription()
                layout()
            }
        }
    }

    private val weatherStartListener = object : EventListener<Any?> {
        override fun onEvent(o: Any?) {
            resetDeadline()
            // The finger is hidden while the user drags and shown again on release.
            fingerImage.isVisible = false
            val moment = this@TutorialTimeSwipeController.window.model.momentModel.moment
            this@TutorialTimeSwipeController.lastWeatherTime = moment.getLocalTimeMs()
        }
    }


    private val weatherChangeListener = object : EventListener<Any?> {
        override fun onEvent(o: Any?) {
            resetDeadline()
            // A drag stop with no prior drag start is ignored.
            if (lastWeatherTime == 0L) return
            fingerImage.isVisible = true
            val moment = this@TutorialTimeSwipeController.window.model.momentModel.moment
            // Integer division of the Long value happens before toFloat, so dt is whole hours:
            // 5,400,000 ms gives 1 and is ignored, and 7,200,000 ms gives 2 and counts as a swipe.
            val dt = ((moment.getLocalTimeMs() - this@TutorialTimeSwipeController.lastWeatherTime) / 3600000).toFloat()
            if (dt < 2) {
                return
            }
            // The first counted swipe switches the text to the "one more time" step.
            if (this@TutorialTimeSwipeController.swipeCount == 0) {
                step = 2
                resetDeadline()
                updateDescription()
                layout()
            }
            swipeCount = swipeCount + 1
            // After the second counted swipe the user must be away from live time for the LIVE
            // step to make sense; otherwise the tutorial ends.
            if (this@TutorialTimeSwipeController.swipeCount >= 2) {
                if (!moment.isLive()) {
                    hideArrow()
                    showLiveStep()
                } else {
                    CrashReporter.instance.recordException(IllegalStateException("TutorialTimeSwipeController, live step missing"))
                    stop()
                }
            }
        }
    }


    private val layoutListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            layout()
        }
    }

    private val closeListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            this@TutorialTimeSwipeController.finished = true
            stop()
        }


    }

    private fun showLiveStep() {
        val landscapeView = window.landscapeView
        val screen = landscapeView.screen
        val scale = landscapeView.stage.uiManager.dpiScale

        step = 3
        resetDeadline()
        // Clears the start-time tilt so the finger points straight up at the LIVE button.
        fingerImage.rotation = 0f
        fingerImage.scaleX = fingerScale * scale
        fingerImage.scaleY = fingerScale * scale

        // Highlights the LIVE button through its up-skin alpha; resetSkinAlpha() undoes this in
        // hideFinger() and in stop() at step 3.
        val alphaSkin = screen.liveButtonController.button.getUpSkin() as AlphaSkin
        alphaSkin.setAlphaFromTheme()

        updateDescription()
        layout()
    }

    // The tutorial is stopped when the deadline passes without user activity
    private fun resetDeadline() {
        specialDeadline = App.getTimeMillis() + 10000L
    }

    private fun hideFinger() {
        val screen = window.landscapeView.screen
        resetSkinAlpha()
        // Removes the finger as soon as the user returns to live time.
        fingerImage.requireParent().removeChild(fingerImage)
        finished = true
        step = 4
        screen.showMessage(Localizer.translate("Watch weather with pleasure"))
        descriptionLabel.fadeTo(0.toFloat())
        // Runs the label fade-out over 1000 ms.
        descriptionLabel.setTransitionDuration(1000L)

        layout()

        // Re-arms the timer once with a 3000 ms delay; the next tick sees step 4 and calls stop(),
        // so the closing message stays for about 3 seconds.
        timer.stop()
        timer.delay = 3000L
        timer.start()
    }

    private fun resetSkinAlpha() {
        val screen = window.landscapeView.screen

        val alphaSkin = screen.liveButtonController.button.getUpSkin() as AlphaSkin
        alphaSkin.resetAlpha()
    }

    private fun hideArrow() {
        val screen = window.landscapeView.screen

        val arrowPanel = screen.arrowPanel
        val touchController = arrowPanel.touchController
        touchController.onDragStart.remove(weatherStartListener)
        touchController.onDragStop.remove(weatherChangeListener)

        arrowMc.requireParent().removeChild(arrowMc)
    }


    private fun stop() {
        // The previous step decides the cleanup below, so it is read before the step is cleared.
        val s = this.step
        this.step = 0

        // Without start() the sprites and the timer were never created, so only the step reset
        // happens.
        if (!started) return

        timer.stop()

        timer.onTick.remove(timerListener)
        val screen = window.landscapeView.screen
        screen.onAfterLayout.remove(layoutListener)

        // At steps 1 and 2 the arrow and drag listeners still exist; showLiveStep() has already
        // removed them for steps 3 and 4.
        if (s == 1 || s == 2) {
            hideArrow()
        }
        if (s == 3) {
            resetSkinAlpha()
        }
        // Uses a null-safe parent because hideFinger() may already have removed the finger.
        this.fingerImage.parent?.removeChild(this.fingerImage)

        this.descriptionLabel.parent?.removeChild(this.descriptionLabel)
        this.closeButton.onPress.remove(closeListener)
        this.closeButton.parent?.removeChild(this.closeButton)
        window.model.momentModel.moment.onChange.remove(momentListener)

        Localizer.localeChanged.remove(languageListener)
        changeEvent.dispatch(null)
    }


    private fun layout() {
        val landscapeView = window.landscapeView
        val screen = landscapeView.screen
        val stage = landscapeView.stage
        val scale = stage.uiManager.dpiScale

        val stageWidth = stage.width
        // A stage narrower than it is tall counts as narrow; this decides whether the label sits
        // under the time bar or beside the finger.
        val isNarrow = stage.width < stage.frameHeight

        var x = 0
        var y = 0
        // At step 3 the finger is placed 35 * scale in from the left and 5 * scale below the LIVE
        // button's container, converted from that container's parent coordinates to the finger's
        // parent coordinates.
        if (step == 3) {
            val debugContainer = screen.liveButtonController.container
            val py = 5 * scale

            fingerImage.isVisible = true
            if (fingerImage.isVisible) {
                debugContainer.validate()
                val xoffset = 35 * scale
                val p = PointF2(xoffset, debugContainer.y + debugContainer.height)
                val parent = debugContainer.parent ?: return
                parent.localToGlobal(p, p)
                val p2 = fingerImage.requireParent().globalToLocal(p)
                fingerImage.x = p2.x
                fingerImage.y = p2.y + py
            }
        }

        val descriptionLabel = this.descriptionLabel
        descriptionLabel.apply()
        val l = descriptionLabel.getLabel() ?: error("Required value was null.")
        // Label width is capped at 300 * scale, or at stage width minus 10 * scale on narrow
        // stages; apply() runs before and after so its size reflects the new wrap.
        l.setWrapWidth(min(stage.width - 10.0f * scale, 300.0f * scale))
        descriptionLabel.invalidate()
        descriptionLabel.apply()

        if (step == 1 || step == 2) {
            // Centers the label horizontally, starting below the HUD.
            x = ((stage.width / 2).toFloat() - descriptionLabel.width / 2).toInt()

            val hud = screen.hud

            // top of description
            val hudHeight = hud.height
            val lp = hud.settings
            val textHeight = lp.getTextHeight()
            y = hudHeight.toInt()

            if (!isNarrow) {
                val timelineWidget = screen.timeBarController.timeBar
                // On wide stages the label drops below the time bar, with a 25 * scale gap or a 45
                // * scale gap depending on the Devices override flags.
                if (Devices.instance.isOverrideA()) y = (timelineWidget.y + timelineWidget.height).toInt() + (25 * scale).toInt() else if (Devices.instance.isNotOverridden()) y = (timelineWidget.y + timelineWidget.height).toInt() + (45 * scale).toInt()
            }
            y = y + textHeight.toInt() + (5 * scale).toInt()

            if (isCompact) y = y - (5 * scale).toInt()

        } else if (step == 3) {
            x = (fingerImage.x - fingerImage.pivotX * fingerImage.scale).toInt()
            y = (fingerImage.y + fingerImage.height + 5 * scale).toInt()
            if (!isNarrow) {
                x = (fingerImage.x - fingerImage.pivotX * fingerImage.scale + fingerImage.width).toInt()
                y = fingerImage.y.toInt()
            }

        }

        // At step 4 the label keeps its last position while it fades out.
        if (step != 4) {
            y += (20 * scale).toInt()
            descriptionLabel.x = x.toFloat()
            descriptionLabel.y = y.toFloat()
        }

        val closeButton = this.closeButton
        closeButton.apply()
        // Puts the close button on the label's top-right corner, overlapping it by a quarter of
        // its width and three quarters of its height.
        closeButton.x = x.toFloat() + descriptionLabel.width - closeButton.width / 4
        closeButton.y = y.toFloat() - closeButton.height * 3 / 4

        y += (descriptionLabel.height + 5 * scale).toInt()

        // The arrow is centered on the stage just below the label, and tick() redraws the finger
        // at once against the new arrow position.
        if (step == 1 || step == 2) {
            with(arrowMc) {
                this.y = y.toFloat()
                this.x = stageWidth / 2f
            }
            tick()
        }

    }

    private fun tick() {
        val now = App.getTimeMillis()

        // Step 4 ends on the first tick after the 3-second delay; steps 1 to 3 end once the
        // deadline passes.
        if (step == 4) {
            timer.stop()
            stop()
            return
        } else if (step == 1 || step == 2 || step == 3) {
            if (now > specialDeadline) {
                restartPending = 1
                stop()
            }
        }

        if (step == 1 || step == 2) {
            animateFinger()
        }
    }

    private val timerListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            tick()
        }
    }

    private fun updateDescription() {
        val message = when (step) {
            1 -> Localizer.translate("Swipe the screen to see weather changes over time")
            2 -> Localizer.translate("And one more time")
            3 -> Localizer.translate("Press the 'LIVE' button to return to current time")
            else -> Localizer.translate("Watch weather with pleasure")
        }

        val label = this.descriptionLabel
        label.setText(message)

    }

    private fun animateFinger() {
        // arrow alpha pulses over time
        val stage = window.landscapeView.stage
        val theme = stage.uiManager
        val stageWidth = stage.width
        val scale = theme.dpiScale
        var alpha = 1.0f

        val speed = App.getTimeMillis()
        val millis = (speed % 1000).toFloat()
        val phase = millis / 1000
        // The arrow's alpha follows a 1-second triangle wave between 0.5 and 1: phase 0 gives 1.0,
        // phase 0.25 gives 0.75, and phase 0.5 gives 0.5.
        alpha = abs((phase - 0.5f)) * 2 * (1 - .5f) + .5f

        if (isCompact) {
            alpha = 1f
        }

        arrowMc.alpha = alpha

        // get finger position
        val dt = App.getTimeMillis() - startTime

        if (fingerImage.isVisible) {
            val speedFactor = 4000L
            // The finger cycle repeats every 4000 ms, counted from start().
            val ph = abs((dt % speedFactor).toFloat() / speedFactor)
            var p = ph
            if (isCompact) {
                p = 0.7f
            }
            var zoom = 1.0f
            var x = arrowMc.x - arrowMc.width / 2 + 20 * scale
            val x2 = (arrowMc.x + arrowMc.width / 2 + 20.0f * scale)
            val y = arrowMc.y + arrowMc.height / 2.0f
            // Within one cycle the finger is held at 1.3× for the first 200 ms, shrinks to 1× by
            // 400 ms, slides across the arrow until 2800 ms, grows back to 1.3× by 3000 ms and
            // then holds. For example, p = 0.4 puts it halfway across. Compact mode's p = 0.7
            // gives x2 at 1×.
            if (p < .05) {
                // start scale
                zoom = 1.3f
            } else if (p < .1) {
                // scale down
                zoom = 1.3f - ((p - .05f) / .05f * .3f)
            } else if (p < .7) {
                x = x + (x2 - x) * (p - .1f) / 0.6f

            } else if (p < .75) {
                // scale up fast
                x = x2
                zoom = 1.0f + ((p - 0.7f) / 0.05f * .3f)
            } else {
                x = x2
                zoom = 1.3f
            }

            // Mirrors the finger to match the flipped arrow in right-to-left locales.
            if (Localizer.isRtl) {
                x = stageWidth - x
            }

            fingerImage.x = x
            fingerImage.y = y
            fingerImage.scaleX = fingerScale * zoom * scale
            fingerImage.scaleY = fingerScale * zoom * scale

        }
    }

    /**
     * Safe to call before start(): stop() then only clears the step.
     */
    fun dispose() {
        stop()
    }

    companion object

}
