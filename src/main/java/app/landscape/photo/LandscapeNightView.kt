/*
 * Switches a landscape between a default photo view and a night photo view, chosen by sun
 * elevation, and crossfades between them. preloadViews builds both views and adds their preload
 * tasks to the landscape's composite task. When that finishes, and on full or light context
 * changes, updateNightView picks the target and either shows a view at once or starts a fade
 * through setTargetVisibility. A fade registers fadeListener on the renderer ticker, which waits
 * out startTime, steps alpha by fadeSpeed per millisecond, swaps the views at the end and calls
 * clearFadeState. Until preloadViews has set defaultView, doAttach and context changes do nothing.
 */
package app.landscape.photo

import app.util.FloatMath
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.ScreenTextureSprite
import rs.lib.mp.pixi.isRenderRequired
import rs.lib.mp.pixi.setDisposeWithStage
import rs.lib.mp.pixi.ticker
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import app.common.Log2
import app.diagnostics.CrashReporter
import app.landscape.sky.SkyRenderer
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import yo.lib.mp.model.landscape.LandscapeViewInfo

class LandscapeNightView : LandscapePart {
    /**
     * Built in preloadViews and never the target of a fade; setTargetVisibility throws if asked to
     * fade it.
     */
    private var defaultView: LandscapeView? = null
    private var nightView: PhotoLandscapeView? = null
    /**
     * Non-null while a night preload is pending, which makes updateNightView return early;
     * taskListener clears it when the task finishes.
     */
    private var nightViewLoadTask: Task? = null
    /**
     * Change in alpha per millisecond of ticker time, set by updateNightView from sun elevation.
     */
    private var fadeSpeed = 0f
    private var fadingView: LandscapeView? = null
    private var fadeDisplay: ScreenTextureSprite? = null
    private var fadingToNight = false
    /**
     * Opacity given to the fade sprite, 0 showing the default view and 1 the night view; it is
     * kept between fades, so a reversed fade continues from its current value.
     */
    private var alpha = 0f
    /**
     * Delay in milliseconds before alpha starts moving, counted down by fadeListener.
     */
    private var startTime: Long = 0


    constructor() : super()

    /**
     * Called from doDispose only while a fade is running; clears the fade sprite before removing
     * nightView, and throws if nightView is null.
     */
    private fun removeNightView() {
        val landscape = landscape
        clearFadeState()
        landscape.getRootPart().remove(nightView ?: throw NullPointerException("nightView is null"))
    }

    /**
     * Returns null unless sun elevation is below 1.5, then whatever the landscape info's
     * findViewById gives for ID_NIGHT; checkNotNull throws if the landscape has no info.
     */
    private fun findNightViewInfo(): LandscapeViewInfo? {
        val landscape = landscape
        var dayNightView: LandscapeViewInfo? = null
        val sunPosition = context.getModel().getSunMoonState().sunPosition
        var isNight = sunPosition.elevation < 1.5
        if (isNight) {
            dayNightView = checkNotNull(landscape.getInfo()).findViewById(LandscapeViewInfo.ID_NIGHT)
        }
        return dayNightView
    }

    /**
     * Unregisters fadeListener even when no fade sprite exists; detaching is skipped for an
     * already disposed sprite, but both fields are still cleared.
     */
    private fun clearFadeState() {
        fadeDisplay?.let {
            var parent = it.parent
            if (!it.isDisposed) {
                it.removeSnapshotChild()
                if (parent != null) {
                    parent.removeChild(it)
                }
                if (parent != null) {
                    parent.removeChild(it.nameSprite)
                }
            }
        }
        fadeDisplay = null
        fadingView = null
        context.renderer.ticker.onTick.remove(fadeListener)
    }

    /**
     * A fade already heading the same way is left alone, and with no fade running nothing happens
     * when nightView's attachment already matches toVisible; time is the delay before the fade
     * starts.
     */
    private fun setTargetVisibility(view: LandscapeView, time: Long, toVisible: Boolean) {
        var targetView = view
        if (fadingView != null && fadingToNight == toVisible) return
        if (fadingView == null && toVisible == (nightView?.parent != null)) return
        // An attached view without a parent is only reported here; the same case stops the fade
        // further down.
        if (targetView.parent == null && targetView.isAttached) {
            CrashReporter.setBooleanKey("fadingView.isDisposed", targetView.isDisposed)
            CrashReporter.recordException(IllegalStateException("setTargetVisibility(), fadingView.isAttached, while its parent is null"))
        }
        val landscape = landscape
        val defaultView: LandscapeView = defaultView ?: throw NullPointerException("defaultView is null")
        if (defaultView == targetView) {
            throw IllegalStateException("Default view fade is not supported")
        }
        val renderer = landscape.requireStage().renderer
        // When the renderer reports isRenderRequired, no fade is run: the end view is selected at
        // once and a render is requested.
        if (renderer.isRenderRequired) {
            if (toVisible) {
                showView(targetView)
            } else {
                showView(defaultView)
            }
            renderer.requestRender()
            return
        }
        startTime = time
        fadingToNight = toVisible
        // A running fade may only be reversed for the same view; the direction flips and alpha
        // continues from where it is.
        if (fadingView != null) {
            if (fadingView != targetView) {
                throw IllegalStateException("fadingView is not null")
            }
        } else {
            fadingView = targetView

            val root = landscape.getRootPart()

            // If the default view is out of the root, the target is removed first so both are
            // re-added with the default first.
            if (defaultView.parent == null) {
                if (targetView.parent != null) {
                    Log2.log("before removing fadingView")
                    root.remove(targetView)
                }
                root.add(defaultView)
            }
            if (targetView.parent == null) {
                if (targetView.isAttached) {
                    CrashReporter.setBooleanKey("fadingView.isDisposed", targetView.isDisposed)
                    CrashReporter.recordException(IllegalStateException("fadingView.isAttached, while its parent is null"))
                    return
                }
                root.add(targetView)
            }
            if (!targetView.isAttached) {
                CrashReporter.setBooleanKey("fadingView.hasParent", targetView.parent != null)
                CrashReporter.setStringKey("fadingView.name", targetView.name)
                CrashReporter.setBooleanKey("fadingView.isPreloaded", targetView.isPreloaded)
                throw IllegalStateException("fadingView is detached")
            }
            // The sprite takes the target's display object as its snapshot child; its name sprite
            // carries alpha, is shifted by the negative of the target's global y, and starts at
            // the current alpha.
            val fadeDisplay = ScreenTextureSprite()
            fadeDisplay.name = "fadeDisplay, fadingView.name=${targetView.name}"
            fadeDisplay.setDisposeWithStage(true )
            root.container.addChild(fadeDisplay)

            if (!targetView.isAttached) throw IllegalStateException("fadingView is detached")
            var dob = targetView.dob
            fadeDisplay.snapshotChild = dob ?: throw IllegalStateException("fadingView.getDob() is null")

            var p = PointF2()
            dob.localToGlobal(p, p)
            fadeDisplay.nameSprite.setY(-p.y)
            root.container.addChild(fadeDisplay.nameSprite)
            fadeDisplay.nameSprite.setAlpha(alpha)

            this.fadeDisplay = fadeDisplay
            context.renderer.ticker.onTick.add(fadeListener)
        }

    }

    private fun showView(view: LandscapeView) {
        landscape.selectView(view)
    }

    private fun updateNightView() {
        if (!isAttached) return
        var defaultView: LandscapeView = defaultView ?: throw NullPointerException("defaultView is null")
        var landscape = landscape

        var sunLight = context.getModel().getSunMoonState().sunPosition
        // mapRange maps elevation 1.5 to 10 onto 0.001 to 0.01, so at elevation 1.5 a full 0 to 1
        // fade lasts 1000 ms; above 10 the speed is 0.1, about 10 ms.
        fadeSpeed = FloatMath.mapRange(sunLight.elevation.toFloat(), 1.5f, 10f, 0.001f, 0.01f)
        if (sunLight.elevation > 10) {
            fadeSpeed = 0.1f
        }
        var target = findNightViewInfo()
        // Not night: fade the night view out if it exists, otherwise just show the default view.
        if (target == null || LandscapeViewInfo.ID_NIGHT != target.id) {
            var nightView = nightView
            if (nightView != null) {
                setTargetVisibility(nightView, 0, false)
            } else {
                showView(defaultView)
            }
            return
        }
        var nightView = nightView
        // The night view is created lazily on the first night update and then kept.
        if (nightView == null) {
            nightView = PhotoLandscapeView(landscape, target)
            nightView!!.init()
            nightView!!.name = "view.night"
            this.nightView = nightView
        }
        var nightViewLoadTask = nightViewLoadTask
        if (nightViewLoadTask != null) return
        // A non-null task means loading is still needed, so the default view stays shown until
        // taskListener calls back; a null task leads to a fade-in only if the view is preloaded,
        // delayed 1000 ms when entranceMode is 0.
        nightViewLoadTask = nightView!!.requestCompositePreloadTask()
        this.nightViewLoadTask = nightViewLoadTask
        Log2.log("nightViewLoadTask=$nightViewLoadTask")
        if (nightViewLoadTask != null) {
            nightViewLoadTask.onFinishSignal.addOnce(taskListener)
            if (!nightViewLoadTask.isStarted) nightViewLoadTask.start()
            showView(defaultView)
        } else {
            if (!nightView!!.isPreloaded) return
            setTargetVisibility(nightView!!, if (target.manifest.entranceMode == 0) 1000L else 0, true)
        }
    }

    override fun doAttach() {
        super.doAttach()
        defaultView ?: return
        updateNightView()
    }

    /**
     * Fade state is cleared before the night view is disposed; the pending load task is cancelled
     * so its listener does not run updateNightView afterwards.
     */
    override fun doDispose() {
        fadingView?.let {
            removeNightView()
        }
        nightView?.let {
            if (!it.isDisposed) it.dispose()
            nightView = null
        }
        nightViewLoadTask?.let {
            nightViewLoadTask!!.cancel()
            nightViewLoadTask = null
        }
        defaultView?.let {
            if (!it.isDisposed) it.dispose()
            defaultView = null
        }
    }

    override fun doInit() {
        var landscape = landscape
        // A SkyRenderer view is shown until preloadViews selects a photo view.
        showView(SkyRenderer(landscape))
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        defaultView ?: return
        if (delta.all || delta.light) {
            updateNightView()
        }
    }

    private val taskListener = EventListener<Event> { e ->
        var task = (e as TaskEvent).task
        // Cleared before the checks, so a failed or cancelled load lets the next updateNightView
        // request a new task.
        nightViewLoadTask = null
        Log2.log("onNightViewPreloadFinish(), isCancelled=${task.isCancelled}, error=${task.error}")
        if (!task.isSuccess) return@EventListener
        if (!isAttached) return@EventListener

        updateNightView()
    }

    /**
     * Throws if the landscape info is missing or lacks a manifest, or if the default view has
     * none, recording the view count in that case. When it is already night, the night view is
     * built and shown at once. Both preload tasks go into viewsTask, and on its success
     * PreloadTaskListener runs updateNightView.
     */
    fun preloadViews(landscapePreloadTask: CompositeTask) {
        val landscape = landscape

        val viewsTask = CompositeTask()
        viewsTask.name = "viewsPreloadTask"
        viewsTask.onFinishSignal.addOnce(PreloadTaskListener(viewsTask, this))

        var info = landscape.getInfo() ?: throw IllegalStateException("Required value was null.")

        check(info.hasManifest)

        val manifest: LandscapeViewInfo = info.defaultView

        if (!manifest.hasManifest) {
            CrashReporter.setIntKey("viewCount", info.views.size)
            throw IllegalStateException("Manifest missing")
        }
        val defaultView = PhotoLandscapeView(landscape, manifest)
        defaultView.name = "view.default"
        defaultView.init()

        val landscapeViewPreloadTask: Task? = defaultView.requestCompositePreloadTask()


        if(landscapeViewPreloadTask!=null){
            viewsTask.add(landscapeViewPreloadTask)
        }
        this.defaultView = defaultView

        val target = findNightViewInfo()

        if (target != null && LandscapeViewInfo.ID_NIGHT == target.id) {
            val nightView = PhotoLandscapeView(landscape, target)
            this.nightView = nightView
            nightView.name = "view." + target.id
            nightView.init()

            val task = nightView.requestCompositePreloadTask()
            if (task != null) {
                viewsTask.add(task)
            }
            showView(nightView)
        } else {
            showView(defaultView)
        }

        landscapePreloadTask.add(viewsTask)
    }

    companion object {
    }

    /**
     * Runs each tick during a fade; throws if defaultView, fadeDisplay or fadingView is missing.
     */
    private val fadeListener = EventListener<Event> {
        val root = landscape.getRootPart()
        val defaultView = defaultView?.let { defaultView } ?: throw IllegalStateException("Required value was null.")
        val fadeDisplay = fadeDisplay?.let { fadeDisplay } ?: throw IllegalStateException("Required value was null.")
        val fadingView = fadingView?.let { fadingView } ?: throw IllegalStateException("Required value was null.")
        val sprite = fadeDisplay.nameSprite
        val deltaMs = context.renderer.ticker.deltaMs
        // Count down the start delay before the fade begins
        if (startTime != 0L) {
            // With startTime 1000 and 16 ms ticks, about 63 ticks pass before alpha moves; the
            // tick that reaches zero also returns.
            startTime -= deltaMs
            if (startTime < 0) {
                startTime = 0
            }
            return@EventListener
        }
        // Set to false while the fade is still in progress
        var handled = true
        if (fadingToNight) {
            // With fadeSpeed 0.01 and 16 ms ticks alpha grows by 0.16 per tick, passing 1 after
            // seven ticks; the night view's display object is then added directly to the root
            // container and the default view removed.
            alpha += fadeSpeed * deltaMs
            if (alpha > 1f) {
                alpha = 1f
                root.container.addChild(fadingView.dob ?: throw IllegalStateException("Required value was null."))
                root.remove(defaultView)
                showView(fadingView)
            } else {
                handled = false
            }
        } else {
            // Fading out ends by removing the night view from the root, leaving the default view
            // selected.
            alpha -= fadeSpeed * deltaMs
            if (alpha < 0f) {
                alpha = 0f
                root.remove(fadingView)
                showView(defaultView)
            } else {
                handled = false
            }
        }
        sprite.alpha = alpha
        // Only a finished fade removes the sprite and the ticker listener.
        if (handled) clearFadeState()
    }

    /**
     * Holds its own CompositeTask so it can check that this batch succeeded, and skips the update
     * once the owner is disposed.
     */
    private class PreloadTaskListener(private val task: CompositeTask, private val owner: LandscapeNightView) : EventListener<Event> {
        override fun onEvent(event: Event) {
            if (!task.isSuccess) return

            if (owner.isDisposed) return

            owner.updateNightView()
        }
    }
}
