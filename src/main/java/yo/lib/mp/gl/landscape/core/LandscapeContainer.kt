/*
 * Holds one Landscape at a time, falling back to a SkySkyLandscape made from the container's
 * context, and lays it out, attaches it and sets its view transform. setLandscape swaps
 * landscapes: it detaches and removes the old one, disposes it unless it is the default, sizes and
 * adds the new one, and dispatches landscapeChanged with both. doLayout attaches the landscape on
 * its first visible, sized layout and applies the transform saved for the current orientation.
 * publishLandscapeInfo writes the view's current transform back into either the landscape info or
 * its manifest, chosen by mode, with the writes posted to the UI thread. Play changes are passed
 * on to both the context and the landscape.
 */
package yo.lib.mp.gl.landscape.core

import app.common.App
import app.landscape.sky.SkyLandscape
import observable.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.thread.GlThreadController
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeTransform

/**
 * The getter is renamed so it does not clash on the JVM with the declared getContext().
 */
class LandscapeContainer(@get:JvmName("contextValue") val context: LandscapeContext) : Box() {

    /**
     * Created in doStageAdded; getTouchController and doStageRemoved throw if called before the
     * container first reaches the stage.
     */
    private lateinit var touchController: LandscapeTouchController

    fun getTouchController(): LandscapeTouchController {
        return touchController
    }

    @JvmField
    var landscapeChanged = Signal<Event>()
    /**
     * Dispatched with null by setMode, only when the mode changes.
     */
    private var modeChanged = Signal<Event>()

    /**
     * "info" or "manifest" selects where publishLandscapeInfo writes; any other value makes it do
     * nothing.
     */
    private var mode = "info"

    /**
     * If false then landscape view transform is not set
     */
    private var transformEnabled: Boolean = true

    private val defaultLandscape = lazy {
        val result = SkyLandscape()
        result.initLandscapeInfo(context)
        result
    }

    /**
     * Reading the lazy value here means the sky landscape is made during construction.
     */
    private var landscape: Landscape = defaultLandscape.value

    /** The landscape's thread: its context's renderer's, also before the container is on stage. */
    override fun getThreadController(): GlThreadController = context.renderer.threadController

    /**
     * Play is turned off and the landscape detached before the children, which include the
     * landscape, are disposed.
     */
    protected override fun doBeforeChildrenDispose() {
        context.isPlay = false
        if (landscape.isAttached) landscape.detach()
        super.doBeforeChildrenDispose()
    }

    protected override fun doContentPlay(isPlay_: Boolean) {
        context.isPlay = isPlay_
        landscape.isPlay = isPlay_
    }

    override fun doDispose() {
        context.release()
        // The default landscape is disposed only here, since setLandscape keeps it for reuse by
        // resetLandscape.
        defaultLandscape.value.dispose()
        super.doDispose()
    }

    protected override fun doContentVisible(visible: Boolean) {
        // Only becoming visible re-lays out, because doLayout returns early while hidden.
        if (visible) invalidate()
    }

    protected override fun doLayout() {
        // 1 - portrait, 2 - landscape
        val orientation = if (width < height) 1 else 2
        val landscapeView = (landscape.view)
        // requireInfo is called before the visibility check, so a landscape with no info fails
        // even when hidden.
        val orientationInfo = landscape.requireInfo().getOrientationInfo(orientation)
        if (!isContentVisible()) return
        if (width.isNaN() || height.isNaN()) return
        landscape.setSize(width.toInt(), height.toInt())
        var transform = orientationInfo.transform
        // First layout after a swap: attach, then set the transform once. When the renderer needs
        // no render and the view size is known, the view starts 5% zoomed in and animates to the
        // target, e.g. target scale 2 starts at 2.1; only this branch computes a default when the
        // orientation has no saved transform.
        if (!landscape.isAttached) {
            landscape.attach()
            if (transformEnabled) {
                if (!context.renderer.isRenderRequired() && landscapeView.isSizeKnown) {
                    if (transform == null) {
                        transform = landscapeView.computeDefaultTransform()
                    }
                    val finalTransform = LandscapeTransform(transform)
                    finalTransform.scale *= 1.05f
                    landscapeView.setUserTransform(finalTransform)
                    landscapeView.animateTo(transform, 0.000625f)
                } else {
                    landscapeView.setUserTransform(transform)
                }
            }
            landscape.onAttached()
        } else {
            // Later layouts re-apply the orientation's saved transform, which may be null.
            if (transformEnabled) {
                landscapeView.setUserTransform(transform)
            }
        }
        landscape.updateLayout()
        setClipRect(Rect2(0f, 0f, this.width, this.height))
    }

    override fun doStageAdded() {
        super.doStageAdded()
        // The current landscape becomes a child each time the container joins a stage, and a new
        // touch controller starts.
        addChild(landscape)
        invalidate()
        touchController = LandscapeTouchController(this)
        touchController.start()
    }

    override fun doStageRemoved() {
        touchController.dispose()
        // The landscape is removed as a child only if it is attached.
        if (landscape.isAttached) {
            landscape.detach()
            removeChild(landscape)
        }
    }

    fun publishLandscapeInfo() {
        // 1 - portrait, 2 - landscape
        val orientation = if (width < height) 1 else 2
        val landscapeView = landscape.view
        // Nothing is published until the view has a default transform.
        if (landscapeView.defaultTransform == null) return
        val transform = landscapeView.transform
        if (mode == "info") {
            sendInfoUpdate(orientation, transform)
        } else if (mode == "manifest") {
            sendManifestUpdate(orientation, transform)
        }
    }

    /**
     * A null transform clears the saved transform for the orientation; otherwise it is copied into
     * the existing one or a new one. The main info is captured now and changed on the UI thread,
     * then both it and the collection are applied.
     */
    fun sendInfoUpdate(orientation: Int, transform: LandscapeTransform?) {
        val info = landscape.requireInfo()
        if (!info.isMainInfoAvailable) return
        val mainInfo = info.mainInfo
        App.uiThread.post {
            val orientationInfo = mainInfo.getOrientationInfo(orientation)
            if (transform == null) {
                orientationInfo.transform = null
            } else {
                var infoTransform = orientationInfo.transform
                if (infoTransform == null) {
                    infoTransform = LandscapeTransform()
                    orientationInfo.transform = infoTransform
                }
                infoTransform.assign(transform)
            }
            mainInfo.invalidateAll()
            mainInfo.apply()
            LandscapeInfoCollection.apply()
        }
    }

    /**
     * Values are computed on the calling thread from the current view and transform; only the
     * manifest write is posted to the UI thread.
     */
    fun sendManifestUpdate(orientation: Int, transform: LandscapeTransform) {
        val landscapeView = landscape.view
        val info = landscape.requireInfo()
        if (!info.isMainInfoAvailable) return
        val mainInfo = info.mainInfo
        val vectorScale = landscapeView.vectorScale
        // Pan is divided by scale to get view units, then by vectorScale to get manifest units;
        // e.g. view width 800, pan.x 200, scale 2, vectorScale 1 gives centerX 300.
        var centerX = (landscapeView.width / 2f - transform.pan.x / transform.scale) / vectorScale
        // E.g. view height 600, pan.y 100, scale 2, vectorScale 1 gives centerY 550.
        var centerY = (landscapeView.height - transform.pan.y / transform.scale) / vectorScale
        // Visible fraction of the scaled view: container width 800, view width 800, scale 2 gives
        // 0.5, so width2 is 400 with vectorScale 1.
        val scaleX2 = this.width / (landscapeView.width * transform.scale)
        val scaleY2 = scaleX2
        val width2 = landscapeView.width / vectorScale * scaleX2
        val height2 = landscapeView.height / vectorScale * scaleY2
        App.uiThread.post {
            var manifest = mainInfo.manifest
            manifest.modifySealed {
                var orientationInfo = manifest.getOrientationInfo(orientation)
                // A missing orientation entry is made with a zero pivot and a 100 by 100 size,
                // both overwritten just below.
                if (orientationInfo == null) {
                    orientationInfo = LandscapeManifest.OrientationInfo()
                    orientationInfo.pivot = Point2(0f, 0f)
                    orientationInfo.undisclosedSize = Point2(100f, 100f)
                    manifest.setOrientationInfo(orientation, orientationInfo)
                }
                val pivot = orientationInfo.pivot
                pivot.x = centerX
                pivot.y = centerY
                val undisclosedSize = orientationInfo.undisclosedSize
                undisclosedSize.x = width2
                undisclosedSize.y = height2
            }
            // Marks the manifest as changed so the apply carries it.
            mainInfo.requestDelta().manifest = true
            mainInfo.apply()
        }
    }

    fun setMode(value: String) {
        if (mode == value) return
        mode = value
        modeChanged.dispatch(null)
    }

    fun setLandscape(newLandscape: Landscape) {
        val currentLandscape = this.landscape
        // Setting the current landscape again does nothing and dispatches no event.
        if (newLandscape == currentLandscape) {
            return
        } else {
            if (currentLandscape.isAttached) {
                currentLandscape.detach()
            }
            if (currentLandscape.parent === this) {
                removeChild(currentLandscape)
            }
            // The default landscape is only detached and removed, never disposed here.
            if (currentLandscape != defaultLandscape.value) {
                currentLandscape.dispose()
            }
            // Sizes the new landscape before it is added when the container size is known.
            if (!this.width.isNaN() && !this.height.isNaN()) {
                newLandscape.setSize(this.width.toInt(), this.height.toInt())
            }
            val event = LandscapeNestEvent()
            event.oldLandscape = currentLandscape
            event.newLandscape = newLandscape
            this.landscape = newLandscape
            addChild(newLandscape)
            newLandscape.isPlay = isContentPlay()
            // When visible, the layout runs now, so the new landscape is attached before listeners
            // hear of the swap.
            if (isContentVisible()) {
                invalidate()
                apply()
            }
            landscapeChanged.dispatch(event)
        }
    }

    fun setTransformEnabled(value: Boolean) {
        if (transformEnabled == value) return
        transformEnabled = value
        // Turning transforms off clears the user transform; the re-layout then leaves the view
        // transform unset.
        if (!transformEnabled) {
            landscape.view.setUserTransform(null)
        }
        invalidate()
    }

    fun resetLandscape() {
        setLandscape(defaultLandscape.value)
    }

    fun getMode(): String {
        return mode
    }

    fun getContext(): LandscapeContext {
        return context
    }

    fun getLandscape(): Landscape {
        return landscape
    }

    /** The view of the landscape now in the container. */
    val landscapeView: LandscapeView
        get() = landscape.view

    fun getModeChanged(): Signal<Event> {
        return modeChanged
    }

    fun getDefaultLandscape(): SkyLandscape {
        return defaultLandscape.value
    }

    companion object
}
