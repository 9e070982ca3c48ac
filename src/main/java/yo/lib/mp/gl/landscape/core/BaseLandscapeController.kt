/*
 * Connects a landscape shown in a LandscapeContainer to app-wide state: the sound controller's
 * pan, general options and remote config, and each landscape's open counter. attach must come
 * first: it puts the landscape into the nest, subscribes to nest landscape changes, sound changes
 * and option changes (the last two posted to the UI thread), then opens the landscape. detach
 * removes those subscriptions and sets disposed, which the posted open step and the options
 * listener check before acting. Each time the nest swaps landscapes, the onChanged subscription
 * moves to the new landscape and it is opened again.
 */
package yo.lib.mp.gl.landscape.core

import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import app.sound.SoundController
import observable.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.options.GeneralOptions

/**
 * Complements Landscape itself
 * by augmenting base landscape functionality with
 * app-specific features (alarm clock stuff, etc.)
 */
abstract class BaseLandscapeController(val nest: LandscapeContainer, val context: LandscapeContext) {
    /**
     * The landscape carrying nestListener, kept so the listener can be taken off it when the nest
     * swaps landscapes or on detach.
     */
    private var currentLandscape: Landscape? = null
    /**
     * Set by attach; until then pause and resume only change pauseCount, and detach skips removing
     * the nest, sound and options listeners.
     */
    private var started = false
    /**
     * Net pauses: pause adds one, resume takes one away. E.g. two pauses then one resume leave 1,
     * so the nest stays stopped until a second resume.
     */
    private var pauseCount = 0
    @JvmField
    protected var disposed = false
    val eventDispatcher = ControllerEventDispatcher()

    /**
     * Where the landscape's alarm action is given: onPostInit.add(action) (the wallpaper opens the
     * alarm list with it).
     */
    val onPostInit: ControllerEventDispatcher
        get() = eventDispatcher

    /** The container the landscape is shown in (nest). */
    fun getLandscapeContainer(): LandscapeContainer = nest

    /**
     * When null, attach registers no sound listener, so the parallax is not driven by sound pan.
     */
    protected abstract val soundController: SoundController?

    protected abstract fun onPrepareOptions()

    /**
     * Runs on the UI thread after the landscape's info is found and its open counter bumped,
     * before that info is applied.
     */
    open protected fun onLandscapeOpened(landscapeId: String) {}


    open fun attach(landscape: Landscape) {
        started = true
        // checkNotNull throws IllegalStateException if the stage's UI manager has no skin styles
        // yet.
        val skinStyles = checkNotNull(context.stage.uiManager.skinStyles)
        context.mediumFontStyle = skinStyles.mediumFontStyle
        context.smallFontStyle = skinStyles.smallFontStyle
        nest.setLandscape(landscape)
        nest.landscapeChanged.add(loadedListener)
        // Plays only when no pause is outstanding, so a pause made before attach keeps the nest
        // stopped.
        nest.setPlay(pauseCount == 0)
        // updatePan runs once before the listener is added, so the parallax matches the current
        // pan before the first change.
        App.uiThread.post {
            val soundController = soundController
            if (soundController != null) {
                updatePan()
                soundController.onChange.add(threadListener)
            }
        }
        App.uiThread.post {
            applyOptions()
            YoModel.options.onChange.add(optionsListener)
        }
        // Read back from the nest so it is the landscape the container holds after setLandscape.
        currentLandscape = nest.getLandscape()
        currentLandscape?.onChanged?.add(nestListener)
        openLandscape()
    }

    open fun detach() {
        disposed = true
        if (started) {
            nest.landscapeChanged.remove(loadedListener)
            // Removal is posted to the UI thread, the same thread the add was posted to.
            App.uiThread.post {
                soundController?.onChange?.remove(threadListener)
            }
            // Posted so it runs after the posted add, even if detach comes right after attach.
            App.uiThread.post {
                if (YoModel.options.onChange.hasListener(optionsListener)) YoModel.options.onChange.remove(optionsListener)
            }
        }
        if (currentLandscape != null) {
            currentLandscape!!.onChanged.remove(nestListener)
            currentLandscape = null
        }
    }

    fun resume() {
        pauseCount--
        if (!started) return
        // After attach, resume must be called on the nest's thread.
        nest.threadController.assertThread()
        if (pauseCount <= 0) nest.setPlay(true)
    }

    fun pause() {
        pauseCount++
        if(!started) return
        if (pauseCount > 0) nest.setPlay(false)
    }

    open protected fun onBeforeOpen(){}

    /**
     * The id is read now; the lookup, counter bump and apply run later on the UI thread and are
     * skipped once detached or if the collection has no info for the id.
     */
    private fun openLandscape() {
        onBeforeOpen()
        val landscapeId = nest.getLandscape().requireInfo().id
        App.uiThread.post {
            if (disposed) return@post
            var landscapeInfo = LandscapeInfoCollection.getOrNull(landscapeId)
            if (landscapeInfo == null) {
                // The id is recorded for crash reports before the open is skipped without
                // counting.
                CrashReporter.setStringKey("landscapeId", landscapeId)
                Log2.warning("landscapeOpened(), landscapeInfo not found, skipped")
                return@post
            }

            landscapeInfo!!.openCounter = landscapeInfo.openCounter + 1
            onLandscapeOpened(landscapeId)
            landscapeInfo!!.apply()
        }
    }

    /**
     * Reads the option values on the calling thread, then posts them to the nest thread, which
     * writes them into the nest's context.
     */
    private fun applyOptions() {
        val remoteConfig = YoModel.remoteConfig
        val generalOptions = GeneralOptions
        val haveFun = generalOptions.haveFun.isEnabled
        // Magic parallax needs both the remote flag and the user's photo animation option.
        val magicParallax = remoteConfig.getBoolean("photo_landscape_magic_parallax") && generalOptions.toAnimatePhotoLandscapes
        val medMaskPercent = remoteConfig.getMedMaskPercent()
        this.onPrepareOptions()
        nest.threadController.post {
                    val landscapeContext = nest.getContext()
                    landscapeContext.setHaveFun(haveFun)
                    landscapeContext.isMagicParallax = magicParallax
                    landscapeContext.medMaskPercent = medMaskPercent
        }
    }

    /**
     * Applies the sound controller pan to the landscape view parallax
     */
    private fun updatePan() {
        val pan = checkNotNull(soundController).getPan()
        // A hidden nest resets the parallax to zero; a visible but paused nest keeps its last
        // angles.
        if (!nest.isVisible) {
            applyPan(0f, 0f) // reset parallax pan
            return
        }
        if (!nest.isPlay()) {
            return
        }
        applyPan(pan.x, pan.y)
    }

    private fun applyPan(x: Float, y: Float) {
        var landscapeView = nest.getLandscape().view
        // Width 0 means the view is not laid out yet; a locked view also keeps its angles.
        if (landscapeView.width == 0) return
        if (landscapeView.inputLocked) return
        landscapeView.setParallaxAngles(x, y)
    }

    /**
     * Each sound change re-runs updatePan on the nest's thread.
     */
    private val threadListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            nest.threadController.post { updatePan() }
        }
    }

    private val optionsListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            if (disposed) return
            applyOptions()
        }
    }

    /**
     * Runs on each nest.landscapeChanged, which setLandscape dispatches after a swap.
     */
    private val loadedListener = object : EventListener<Event> {
        override fun onEvent(event: Event ) {
            currentLandscape?.onChanged?.remove(nestListener)
            currentLandscape = nest.getLandscape()
            currentLandscape?.onChanged?.add(nestListener)
            openLandscape()
        }
    }

    private val nestListener = object : EventListener<Event> {
        override fun onEvent(e: Event ) {
            // Events on a landscape's onChanged are cast to LandscapeNestEvent; only type
            // openAlarmClock acts, calling the dispatcher's alarm action.
            var e = e as LandscapeNestEvent
            Log2.info("onLandscapeNestEvent(), e.type=" + e.type)
            if ("openAlarmClock" == e.type) eventDispatcher.getAlarmAction().invoke()
        }
    }
}
