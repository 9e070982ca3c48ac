/*
 * Shows an egg icon with the number of missing eggs from the view's pelsaLix model, and turns taps
 * on it into hints or dialogs. While the badge is on stage it listens to the model's change and
 * egg-found events, and from construction until disposal it also listens to day changes and to
 * enablement changes. Each of these paths ends in updateView, which re-reads enablement,
 * dispatches onStateChange when enablement flips and refreshes the count text. A DelayTimer,
 * restarted with a 30-second delay whenever eggs remain, sets the locationHolder sprite playing on
 * each tick, and model changes and stage removal stop it again.
 */
package pelsaLix

import app.diagnostics.Analytics2
import app.common.App
import app.state.Devices
import header.HeaderPanel
import app.locale.Localizer
import app.landscape.stage.LandscapeStage
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.DisplayTransform
import rs.lib.mp.gl.display.TapListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite
import app.ui.scheme.BaseLandscapeView
import font.TextField
import font.FontStyleFactory
import app.sound.DelayTimer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.pelsaLix.PelsaLixModel

class PelsaLixBadge(private val view: BaseLandscapeView) : Badge() {
    companion object

    /**
     * Built on first access, which happens in init when its sprite is added, from the landscape
     * context's calendar time.
     */
    val locationHolder by lazy {
        val landscapeContext = view.screen.landscapeController.landscapeContext
        LocationHolder(landscapeContext.calendar.time)
    }

    private val touchController = TapListener()
    /**
     * Last enablement seen by updateView, compared against the model so that onStateChange fires
     * only on a change, and returned by isActive.
     */
    private var enabled = false
    private val eggImage: TextureSprite
    private val countText: TextField
    /**
     * Zero means no egg is missing; it is set in doStageAdded and modelChangeListener, and
     * countText shows it only when it is non-zero.
     */
    private var missingEggsCount = 0
    private val clickHandler = object : TapListener.TapHandler() {
        override fun handle(e: PixiEvent) {
            // With nothing missing, a tap opens the collected-eggs screen instead of giving a
            // hint.
            if (missingEggsCount == 0) {
                App.mainThread.post {
                    view.settings.openEggsCollected()
                }
                return
            }
            val currentLandscapeId = view.screen.landscape.requireInfo().id
            val egg = pelsaLixModel.findNextMissingEgg(currentLandscapeId)
            // If the next missing egg lies in another landscape, a header names that landscape;
            // otherwise the same text goes out as a settings message.
            if (egg != null && egg.landscapeId != currentLandscapeId) {
                showPelsaLixInfo()
            } else {
                showPelsaLixHint()
            }
        }
    }

    private val dayChangeListener = EventListener<Event> {
        updateView()
    }

    /**
     * Read fresh on each access from the landscape context, so it follows whatever context the
     * controller holds at that moment.
     */
    private val pelsaLixModel: PelsaLixModel
        get() {
            return view.screen.landscapeController.landscapeContext.pelsaLix
        }

    private val enabledChangeListener = EventListener<Any?> {
        updateView()
    }

    /**
     * Runs when the timer fires and starts the locationHolder animation, which modelChangeListener
     * and doStageRemoved turn off again.
     */
    private val tickListener = EventListener<Event> {
        val t = locationHolder
        t.playing = true
    }

    private val timer: DelayTimer

    /**
     * Returns null when there are no missing eggs.
     */
    private fun getNextMissingLandscapeId(): String? {
        val id = view.screen.landscape.requireInfo().id
        val missingEgg = pelsaLixModel.findNextMissingEgg(id)
        if (missingEgg == null) {
            return null
        }
        return missingEgg.landscapeId
    }

    /**
     * Returns null when the id is not in LandscapeInfoCollection and throws when the manifest has
     * no name; the name is translated before it is put into the localized sentence.
     */
    private fun makeLookForEggsText(landscapeId: String): String? {
        var info = LandscapeInfoCollection.getOrNull(landscapeId)
        if (info == null) return null
        var localFamilyName = info.manifest.name
        if (localFamilyName == null) throw IllegalStateException("Required value was null.")
        return Localizer.format("Look for eggs in {0} landscape", Localizer.translate(localFamilyName))
    }

    /**
     * The text is built on the main thread, with ":(" when it is null, and the header panel is
     * then created on the screen's root container and shown through threadController.
     */
    private fun showPelsaLixInfo() {
        val landscapeId = getNextMissingLandscapeId() ?: error("Required value was null.")
        App.mainThread.post {
            var text = makeLookForEggsText(landscapeId) ?: ":("
            threadController.post {
                val screen = view.screen
                val headerPanel = HeaderPanel(screen.rootContainer, null)
                headerPanel.setText(text)
                headerPanel.show()
            }
        }
    }

    private fun showPelsaLixHint() {
        val landscapeId = getNextMissingLandscapeId() ?: error("Required value was null.")
        App.mainThread.post {
            var messageId = makeLookForEggsText(landscapeId) ?: ":("
            view.settings.showMessage(messageId)
        }
    }

    init {
        val landscapeRoot: TextureAtlas = LandscapeStage.accessor.getInstance().uiAtlas
        val theme = view.stage.uiManager.dpiScale
        // A 48-unit touch target scaled by screen density is used for both width and height; at
        // density 2 it is 96.
        val height = Devices.getDensity() * 48
        minTouchHeight = height
        minTouchWidth = height
        eggImage = TextureSprite(landscapeRoot.getTexture("egg"))
        // Large screens get a bigger egg, and the factor is then multiplied by the UI dpi scale;
        // for example 0.2 * 1.5 gives 0.3.
        val standardScale = if (Devices.info.isLargeScreen()) 0.34f else 0.2f
        eggImage.setScaleX(standardScale * theme)
        eggImage.setScaleY(standardScale * theme)
        this.addChild(eggImage)
        val textFormat = view.stage.uiManager.skin.defaultFont
        this.countText = FontStyleFactory.create(textFormat)
        this.countText.setText("?")
        this.countText.alignment = 0
        var shadow = DisplayTransform(0x888888, 0.8f)
        shadow.scaleY = 2f
        shadow.scaleX = 2f
        this.countText.setShadow(shadow)
        addChild(countText)
        // Reading locationHolder here triggers its lazy construction; its sprite is then matched
        // to the egg's scale and starts stopped.
        addChild(locationHolder.sprite)
        val t = this.eggImage.getScale()
        locationHolder.sprite.setScaleX(t)
        locationHolder.sprite.setScaleY(t)
        locationHolder.playing = false
        timer = DelayTimer(16L, 1)
        timer.onTick.add(tickListener)
        isInteractive = true
        touchController.attach(this, clickHandler)
        // These two subscriptions last until doDispose, unlike the model listeners, which are
        // added and removed with the stage.
        view.locationHolder.timeModel.day.onChange.add(dayChangeListener)
        pelsaLixModel.onEnabledChange.add(enabledChangeListener)
    }

    private val modelChangeListener = EventListener<Any?> {
        val missingEggsCount = pelsaLixModel.findMissingEggsCount()
        // An unchanged count is ignored, so repeated change events neither restart the timer nor
        // log analytics again.
        if (missingEggsCount == this.missingEggsCount) return@EventListener

        this.missingEggsCount = missingEggsCount

        // Stopping first makes the delay restart from zero, and with no eggs left the timer stays
        // stopped.
        timer.stop()
        if (missingEggsCount != 0) {
            resetTimer()
        }

        locationHolder.playing = false

        // Finding the last egg resets the license trial start, opens the license manager and logs
        // completion, all on the main thread.
        if (missingEggsCount == 0) {
            App.mainThread.post {
                YoModel.licenseManager.resetTrialStart()
                view.settings.openLicenseManager()
                Analytics2.logEvent("pelsaLix", hashMapOf("action" to "complete"))
            }
        } else if (missingEggsCount == 14) {
            App.mainThread.post {
                Analytics2.logEvent("pelsaLix", hashMapOf("action" to "firstEggFound"))
            }
        }

        updateView()
    }

    /**
     * Fires when an egg is found; if the next missing egg is in a different landscape, the header
     * points the user there.
     */
    private val eggFoundListener = EventListener<Any?> {
        val id = view.screen.landscape.requireInfo().id
        val egg = pelsaLixModel.findNextMissingEgg(id)
        if (egg != null && egg.landscapeId != id) {
            showPelsaLixInfo()
        }
    }

    override fun doDispose() {
        view.locationHolder.timeModel.day.onChange.remove(dayChangeListener)
        pelsaLixModel.onEnabledChange.remove(enabledChangeListener)
        touchController.detach()
        super.doDispose()
    }

    /**
     * Puts the count to the right of the egg and centres both the count and the locationHolder
     * sprite vertically on the egg; with an egg height of 40 and a text height of 20, the text y
     * is the egg y plus 10.
     */
    override fun doLayout() {
        val theme = requireStage().uiManager.dpiScale
        eggImage.setX(0f)
        eggImage.setY(-2.5f * theme)
        countText.setX(0 * theme + eggImage.getWidth())
        countText.setY(eggImage.getY() + eggImage.getHeight() / 2 - countText.getHeight() / 2)
        val theLocationHolderMod = locationHolder.sprite
        theLocationHolderMod.setX(eggImage.getX())
        theLocationHolderMod.setY(eggImage.getY() + eggImage.getHeight() / 2 - theLocationHolderMod.getHeight() / 2)
        // The badge is as wide as the egg and the text together and as tall as the egg.
        setSize(eggImage.getWidth() + 0 * theme + countText.getWidth(), eggImage.getHeight())
        super.doLayout()
    }

    /**
     * The count is seeded directly rather than through modelChangeListener, so being added to the
     * stage logs no analytics and opens no dialogs.
     */
    override fun doStageAdded() {
        val model = pelsaLixModel
        model.onChange.add(modelChangeListener)
        model.onEggFound.add(eggFoundListener)

        missingEggsCount = model.findMissingEggsCount()
        if (missingEggsCount != 0) resetTimer()

        updateView()
    }

    /**
     * Undoes doStageAdded: the model listeners come off, and the animation and the timer stop.
     */
    override fun doStageRemoved() {
        pelsaLixModel.onChange.remove(modelChangeListener)
        pelsaLixModel.onEggFound.remove(eggFoundListener)
        locationHolder.playing = false
        timer.stop()
    }

    override fun start() {
        updateView()
    }

    override fun isActive(): Boolean {
        return enabled
    }

    private fun updateView() {
        val _enabled = view.screen.pelsaLixModelHolder.pelsaLix.isEnabled()
        if (enabled != _enabled) {
            enabled = _enabled
            // The state event fires only when enabled changes, so that PelsaLixBadges adds or
            // removes the badge.
            onStateChange.dispatch(BadgeEvent(this))
        }

        val countVisible = missingEggsCount != 0
        countText.setVisible(countVisible)
        if (countVisible) {
            countText.setText("" + missingEggsCount)
        }
        invalidate()
    }

    /**
     * Restarts a 30-second countdown from the beginning each time.
     */
    private fun resetTimer() {
        timer.reset()
        timer.setDelay(30 * 1000L)
        timer.start()
    }
}
