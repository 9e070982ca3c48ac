/*
 * Shows a two-button prompt over the HUD, one button to snooze and one to dismiss, and records the
 * answer in result. show builds the view on first use, starts a pulse on the snooze button and a
 * shake on the dismiss button, fades the view in and shows the screen's glass. A press on either
 * button, or cancel, sets result, stops both animations, fades the view out, hides the glass and
 * dispatches changeEvent, so listeners can read result.
 */
package app.snooze

import app.common.Log2
import app.hud.HudScreen
import app.indicator.ButtonIndicator
import app.landscape.stage.LandscapeStage
import app.ui.AlphaSkin
import app.ui.Button2
import app.ui.UiControl
import ui.scroll.DebugContainer
import app.state.Devices
import app.locale.Localizer
import layout.DebugLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.TextureSprite
import app.ui.iconAlign
import app.ui.icon

class SnoozePanel(private val screen: HudScreen) {
    @JvmField
    val changeEvent = Signal<Any?>()
    private lateinit var dismissButtonController: ShakeButtonController
    private var shown = false
    private lateinit var snoozeButtonController: PulseButtonController
    lateinit var view: UiControl
        private set
    private var created = false
    @JvmField
    var result = -1

    // Button2 dispatches a press with no event.
    private val snoozeListener = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            Log2.log("Snooze")
            result = 1
            hide()
        }
    }


    private val dismissListener = object : EventListener<Event?> {
        override fun onEvent(event: Event?) {
            Log2.log("Dismiss")
            result = 2
            hide()
        }
    }

    /**
     * Each button is initialized before its skin is read and cast to AlphaSkin, then styled with a
     * corner radius and partial border and shadow alpha.
     */
    private fun createButton(): Button2 {
        val button = Button2()
        button.name = "action-button"
        button.initialize()
        val skin = button.skin as AlphaSkin
        skin.cornerRadius = 80
        skin.borderAlpha = 0.4f
        skin.shadowAlpha = 0.8f
        return button
    }

    /**
     * Needs show to have run first, because both controllers are assigned only in buildView.
     */
    private fun hide() {
        shown = false
        snoozeButtonController.stop()
        dismissButtonController.stop()
        view.fadeTo(0f)
        screen.showGlass(false)
        screen.invalidate()
        changeEvent.dispatch()
    }

    fun cancel() {
        result = -1
        hide()
    }

    fun buildView(): UiControl {
        // Spacing and icon size follow the display scale; for example, at scale 2 a tablet gets
        // spacing 128, other devices 32, and icons are 16.
        val scale = screen.requireStage().display.scale
        val layout = DebugLayout()
        layout.setColumns(2)
        layout.setSpacing(if (Devices.current.isTablet) 64 * scale else 16 * scale)
        val container = DebugContainer(layout)
        view = container
        // Starts transparent so show can fade it in.
        container.alpha = 0f
        val iconSize = scale * 8
        val atlas = LandscapeStage.accessor.get().landscapeTextures

        val snooze = createButton()
        snooze.iconSize = iconSize
        snooze.iconAlign = 0
        snooze.icon = TextureSprite(atlas.getTexture("ic_snooze"))
        snooze.getLabel().text = Localizer.translate("Snooze")
        (snooze.skin as AlphaSkin).backgroundColor = 0x3375d7
        // Both animations run from the landscape clock's ticker, so they follow its delay times.
        snoozeButtonController = PulseButtonController(screen.landscapeSettings.clock.ticker, snooze)
        snooze.clicked.addListener(snoozeListener)
        // Each button is added to the container inside a ButtonIndicator rather than on its own.
        container.addChild(ButtonIndicator(snooze))

        val dismiss = createButton()
        dismiss.initialize()
        dismiss.iconSize = iconSize
        dismiss.iconAlign = 0
        dismiss.icon = TextureSprite(atlas.getTexture("ic_alarm_off"))
        dismiss.getLabel().text = Localizer.translate("Dismiss")
        (dismiss.skin as AlphaSkin).backgroundColor = 0x40aa2e
        dismissButtonController = ShakeButtonController(screen.landscapeSettings.clock.ticker, dismiss)
        dismiss.clicked.addListener(dismissListener)
        container.addChild(ButtonIndicator(dismiss))
        return view
    }

    fun show() {
        // The view is built on the first call only; later calls restart the animations on the
        // existing buttons.
        if (!created) {
            created = true
            buildView()
        }
        snoozeButtonController.start()
        dismissButtonController.start()
        shown = true
        view.fadeTo(1f)
        screen.showGlass(true)
        screen.invalidate()
    }

    /**
     * Answers the prompt as its snooze button does.
     */
    fun snooze() {
        snoozeListener.onEvent(Event())
    }

    fun isShown(): Boolean {
        return shown
    }

    fun isCreated(): Boolean {
        return created
    }

    companion object
}
