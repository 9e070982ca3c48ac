/*
 * Runs a tutorial that points a finger sprite at the temperature indicator and shows a translated
 * hint until the inspector folder changes. start() must run first: it takes the indicator and
 * folder, starts a timer that pulses the folder alpha, then setUp() builds the finger and label
 * and subscribes to scroll, layout, bounds, visibility and wait-screen signals. Those listeners
 * lead into updateVisibility() or updateFingerPosition(), which share the lateinit views. Any
 * folder change calls finishTutorial(), which records completion, unsubscribes, removes the views
 * and fires onFinish.
 */
package tutorial

import app.common.App
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import app.locale.Localizer
import app.indicator.TemperatureIndicator
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PointF2
import app.YoWindowApp
import app.sound.DelayTimer
import inspector.SheetView
import app.ui.Button2
import yo.lib.mp.model.options.GeneralOptions
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.min

class TutorialInspectorTouchController (private val win: YoWindowApp) {
    /**
     * Listeners are held in fields so stop() can remove the same instances that were added.
     */
    private val momentListener = EventListener { _: Event ->
        updateVisibility()
    }
    private val layoutListener = EventListener { _: Event ->
        updateFingerPosition()
    }
    private val indicatorListener = EventListener { _: Event ->
        updateFingerPosition()
    }
    private val indicatorVisibleListener = EventListener { _: Any ->
        updateVisibility()
    }
    /**
     * Any change event from the folder, not only opening it, ends the tutorial.
     */
    private val folderListener = EventListener { _: Any ->
        finishTutorial()
    }
    private val scrollListener = EventListener { _: Any ->
        updateFingerPosition()
    }
    private val visibilityListener = EventListener { _: Any ->
        updateVisibility()
    }

    // Pulses the folder alpha between 0.2 and 1 once per second
    private val alphaTimerListener = EventListener { _: Event ->
        val alpha = abs((App.getTime() % 1000L).toFloat() / 1000f - .5f) * .8f * 2 + .2f
        // At 250 ms into a second, abs(0.25 - 0.5) * 1.6 + 0.2 gives 0.6; at 500 ms it reaches 0.2
        // and at 0 ms it is 1.
        inspectorFolder.alpha = alpha
    }

    private lateinit var indicator: TemperatureIndicator
    internal lateinit var inspectorFolder: SheetView

    private lateinit var fingerImage: DisplayContainer
    private lateinit var descriptionLabel: Button2

    private lateinit var timer: DelayTimer

    /**
     * Taken from ScaleFactor in setUp and multiplied by the dpi scale to size the finger.
     */
    private var scale = 0f

    /**
     * Set by start() so that a second call can be reported.
     */
    private var started = false

    private var eventDispatcher = Signal<Event>()

    /**
     * Returns the same signal as onFinish.
     */
    fun getEventDispatcher(): Signal<Event> {
        return eventDispatcher
    }

    /**
     * Dispatched when the tutorial ends.
     */
    val onFinish: Signal<Event>
        get() = eventDispatcher

    internal fun finishTutorial() {
        Analytics2.logEvent("tut_inspector_touch_done", null)
        // The option is written through the thread controller's post rather than directly.
        App.getThreadController().post { GeneralOptions.isTutorialInspectorComplete = true }
        stop()
    }

    /**
     * Reverses every subscription made by start() and setUp(), resets the folder to full opacity
     * because the pulse may have left it faded, and detaches the finger and label only if they
     * still have a parent.
     */
    private fun stop() {
        timer.stop()
        timer.onTick.removeListener(alphaTimerListener)
        inspectorFolder.alpha = 1f
        val location = win.getLocation()
        val locationInfo = location.getInfo()
        val moment = locationInfo.moment
        inspectorFolder.onChange.removeListener(folderListener)
        moment.onChange.removeListener(momentListener)
        val renderer = win.landscapeView
        val screen = renderer.screen
        val stage = renderer.stage
        screen.onAfterLayout.removeListener(layoutListener)
        indicator.onBoundsChange.removeListener(indicatorListener)
        indicator.onVisibleChange.removeListener(indicatorVisibleListener)
        stage.onScroll.removeListener(scrollListener)
        val waitScreenController = renderer.waitScreenController
        waitScreenController.getView().onVisibilityChange.removeListener(visibilityListener)

        if (fingerImage.parent != null) {
            stage.removeChild(fingerImage)
        }
        if (descriptionLabel.parent != null){
            descriptionLabel.requireParent().removeChild(descriptionLabel)
        }

        // A null event tells onFinish listeners that the tutorial ended.
        eventDispatcher.dispatch(null)
    }

    internal fun updateFingerPosition() {
        // A hidden finger needs no placement; updateVisibility calls this again right after
        // showing it.
        if (!fingerImage.isVisible) {
            return
        }
        // Returns while the indicator is detached, because requireParent below needs its parent.
        if (indicator.parent == null) return
        val renderer = win.landscapeView
        val stage = renderer.stage
        val hudScreen = renderer.screen
        val stageScale = stage.uiManager.dpiScale
        // Brings the indicator's position and size up to date before they are read.
        indicator.validate()
        // The anchor is the indicator's bottom-left corner, or bottom-right for right-to-left
        // locales, 2 dp lower.
        val point = PointF2(
            if (Localizer.isRtl) indicator.x + indicator.width else indicator.x,
            indicator.y + indicator.height + 2 * stageScale)
        // Converts from the indicator's parent space to global and then into the finger's parent
        // space, so the two containers may differ.
        indicator.requireParent().localToGlobal(point, point)
        fingerImage.requireParent().globalToLocal(point, point)
        fingerImage.x = point.x
        fingerImage.y = point.y
        // Tilts the finger 45 degrees, mirrored for right-to-left.
        fingerImage.rotation = if (Localizer.isRtl) -PI.toFloat() / 4 else PI.toFloat() / 4
        descriptionLabel.apply()

        val labelMaxWidth = 300 * stageScale
        // The cap is the smaller of 300 dp and the screen width less 10 dp: with dpi scale 2 and a
        // 500 px screen, min(480, 600) gives 480.
        descriptionLabel.getTextField().setMaxWidth(min(stage.getScreenWidth() - 10 * stageScale, labelMaxWidth))
        descriptionLabel.invalidate()
        // Laying out again after the new cap lets getWidth below read the width that results from
        // it.
        descriptionLabel.apply()

        val x = (stage.getScreenWidth() / 2 - descriptionLabel.getWidth() / 2).toInt()
        // With a 100 px top bar and dpi scale 2, 100 + 50 gives 150, plus 100, so the label sits
        // at y = 250.
        val y = (hudScreen.getTopBar().height + 25 * stageScale).toInt() + (50 * stageScale).toInt()

        descriptionLabel.x = x.toFloat()
        descriptionLabel.y = y.toFloat()
    }

    /**
     * Needs the indicator from start(); puts the finger on the stage and the label on the HUD
     * screen, then subscribes and computes the first visibility.
     */
    private fun setUp() {
        val renderer = win.landscapeView
        val hudScreen = renderer.screen
        val stage = renderer.stage
        val uiManager = stage.getUiManager()
        val fontScale = uiManager.dpiScale
        scale = ScaleFactor.scale()
        val atlas = checkNotNull(win.textureAtlas)
        fingerImage = atlas.getSprite("finger")
        fingerImage.pivotX = 72 * 1f
        fingerImage.pivotY = 0f
        fingerImage.scaleX = scale * fontScale
        fingerImage.scaleY = scale * fontScale
        stage.addChild(fingerImage)
        descriptionLabel = Button2()
        descriptionLabel.setAlphaPropertyName("alpha")
        descriptionLabel.setColorPropertyName("color")
        descriptionLabel.isInteractive = false
        descriptionLabel.setFont(uiManager.getFontManager().getDefaultFont())
        descriptionLabel.setTextStyle(hudScreen.getTextStyle())
        hudScreen.addChild(descriptionLabel)
        val description = "Tap the temperature to reveal weather information"
        descriptionLabel.setText(Localizer.translate(description))

        stage.onScroll.addListener(scrollListener)
        // Places the finger now that it exists; it returns at once if the sprite is still hidden.
        updateFingerPosition()
        hudScreen.onAfterLayout.addListener(layoutListener)
        indicator.onBoundsChange.addListener(indicatorListener)
        indicator.onVisibleChange.addListener(indicatorVisibleListener)
        val waitScreenController = renderer.waitScreenController
        waitScreenController.getView().onVisibilityChange.addListener(visibilityListener)
        updateVisibility()
    }

    /**
     * The hint shows only when the indicator is ready, the folder is closed, the moment is live
     * and the wait screen is hidden.
     */
    internal fun updateVisibility() {
        val location = win.getLocation()
        val locationInfo = location.getInfo()
        val moment = locationInfo.moment
        val renderer = win.landscapeView
        val hudScreen = renderer.screen
        val waitScreen = renderer.waitScreenController.getView()
        val folder = hudScreen.getInspectorPanel().getFolder()
        var isVisible = indicator.isReady() && !folder.isOpen() && moment.isLive() && !waitScreen.isVisible
        // Returns early when nothing changed, so the timer and alpha are touched only on a
        // transition.
        if (fingerImage.isVisible == isVisible) return

        fingerImage.isVisible = isVisible
        descriptionLabel.isVisible = isVisible

        updateFingerPosition()
        // The pulse runs only while the hint is visible, and hiding it restores full opacity.
        timer.setRunning(isVisible)

        if (!isVisible) {
            inspectorFolder.alpha = 1f
        }
    }

    fun start() {
        // A second call is only reported; the method carries on and subscribes again.
        if (started) {
            CrashReporter.recordException(IllegalStateException("TutorialInspectorTouchController.start() for the second time"))
        }
        started = true

        Analytics2.logEvent("tut_inspector_touch_start", null)

        val renderer = win.landscapeView
        val hudScreen = renderer.screen

        // The indicator and folder are assigned before setUp(), whose listeners and
        // updateVisibility read them.
        indicator = hudScreen.getInspectorPanel().getTemperatureIndicator()

        val location = win.getLocation()

        location.getInfo().moment.onChange.addListener(momentListener)
        inspectorFolder = hudScreen.getInspectorPanel().getFolder()
        inspectorFolder.onChange.addListener(folderListener)

        // Created before setUp() because updateVisibility starts and stops it.
        timer = DelayTimer(16L)
        timer.onTick.addListener(alphaTimerListener)
        timer.start()

        setUp()
    }
}
