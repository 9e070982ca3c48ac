/*
 * Shows a sprite tree for each season as the part's content and swaps it when the season changes.
 * createLoadTask builds the load, either from bundled assets or, after attachTo, from the
 * landscape's appdata files; the task is kept in seasonLoadTask and its season in loadingSeasonId.
 * restartSeasonLoadIfChanged cancels a load whose season is no longer wanted. When a load
 * succeeds, the old tree is detached and disposed and the new root becomes the container. If a
 * sky-tinted stub was covering the ground, the new tree fades in over about 600 ms and the stub is
 * then removed. Load start and finish are reported to the landscape, and appdata season files are
 * marked as used.
 */
package yo.lib.mp.gl.landscape.parts

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TimeoutTask
import app.sound.DelayTimer
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.SpriteTreeDownloadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import yo.lib.mp.model.location.climate.SeasonMap

open class SpriteTreeSeasonBook constructor(name: String) : SeasonalPart(name) {
    /**
     * Only download tasks use this priority; attachTo sets it.
     */
    private var loadPriority = 0
    /**
     * Stays null until attachTo and is joined into every appdata path.
     */
    private var nativeLandscapePath: String? = null
    private var assetsSubPath: String? = null
    /**
     * True only between attachSpriteTree and detachSpriteTree.
     */
    protected var isReady: Boolean = false
    /**
     * The single load in flight; it is cleared on finish, when replaced by another load, and on
     * dispose.
     */
    private var seasonLoadTask: SpriteTreeLoadTask? = null
    private var spriteTree: SpriteTree? = null
    private var landscapeStub: SkyTintSprite? = null
    /**
     * The season the tracked task is loading, or null when no load is tracked; it is compared with
     * seasonId to avoid restarting the same load.
     */
    private var loadingSeasonId: String? = null
    private var fadeTimer: DelayTimer? = null
    private var fadeAlpha = 0f
    /**
     * Set when the renderer is created while the part is detached, so that the next doAttach
     * starts the load.
     */
    private var isStartPending = false

    // 1 - sprite tree is loaded from the bundled assets, 2 - from the native landscape files in appdata
    private var fileResidence = 1
    /**
     * When true, a SkyTintSprite covers the ground below the horizon until a tree is shown.
     */
    protected var useLandscapeStub: Boolean = true

    /**
     * The assets folder of the season trees, when it is not the landscape's.
     */
    var customAssetsPath: String? = null

    override val hasCustomContainer: Boolean
        get() = customContainer != null

    protected fun onLoadSucceeded() {}

    protected fun onDetachHook() {}

    /**
     * The season's sprite tree is in place as the content: parts may look into it now.
     */
    protected open fun doContentAttach() {
        // to override
    }

    /**
     * The season's sprite tree leaves, before another season's comes.
     */
    protected open fun doContentDetach() {
        // to override
    }

    protected fun getSpriteTree(): SpriteTree? {
        return spriteTree
    }

    fun setAssetsSubPath(subPath: String?) {
        // Optional sub path inside the landscape asset folder.
        assetsSubPath = subPath
    }

    protected fun setSpriteTree(spriteTree: SpriteTree?) {
        this.spriteTree = spriteTree
    }

    /**
     * Goes through restartSeasonLoadIfChanged, which does nothing if the current season is already
     * shown or already loading.
     */
    override fun applySeason() {
        restartSeasonLoadIfChanged()
    }

    /**
     * Re-marks the files of the season on show as used, on every half-day tick.
     */
    override fun doHalfDayTick() {
        scheduleFileUsageMark()
    }

    override fun doInit() {
        // The listener is removed again in doDispose.
        renderer.onCreated.addListener(onRendererChange)
    }

    override fun buildDobForKeyOrNull(name: String?): DisplayObject? {
        // Lookups are only allowed while attached; a null name or a tree not yet loaded gives
        // null.
        if (!isAttached) throw IllegalStateException("SeasonBook is not attached")
        if (name == null) return null
        return spriteTree?.findDob(name)
    }

    override fun findDobOrNull(name: String?): DisplayObject? = buildDobForKeyOrNull(name)

    /**
     * Handles three cases: a load postponed by a renderer creation starts now; with no tree yet, a
     * stub is shown until the load finishes; otherwise the kept tree is re-attached and, if the
     * season changed while detached, a new load starts.
     */
    override fun doAttach() {
        if (isStartPending) {
            isStartPending = false
            startSeasonLoad()
            return
        }
        if (spriteTree == null) {
            if (useLandscapeStub) addLandscapeStub()
            return
        }
        val spriteTree = spriteTree!!
        if (spriteTree.getRoot() == null) {
            throw IllegalStateException("SeasonBook.doAttach(), spriteTree.getRoot() is null, skipped, seasonId=$spriteName, path=$path")
        }
        attachSpriteTree()
        restartSeasonLoadIfChanged()
    }

    /**
     * spriteTree itself is kept so that a later doAttach can show it again without reloading.
     */
    override fun doDetach() {
        if (landscapeStub != null) removeLandscapeStub()
        detachSpriteTree()
    }

    /**
     * A running task is cancelled. An idle one only loses this part's start listener and finish
     * callback, so no callback reaches the disposed part.
     */
    override fun doDispose() {
        renderer.onCreated.removeListener(onRendererChange)
        seasonLoadTask?.let {
            Log2.debug("seasonLoadTask.isRunning()=" + it.isRunning)
            if (it.isRunning) {
                it.cancel()
            } else {
                it.onStartSignal.removeListener(onLoadStartListener)
                it.onFinishCallback = null
            }
            seasonLoadTask = null
        }
        spriteTree?.dispose()
        spriteTree = null
        fadeTimer?.stop()
        fadeTimer?.onTick?.removeListener(onFadeTickListener)
        fadeTimer = null
        super.doDispose()
    }

    /**
     * Used for the first load. The tree load is wrapped in a 2000 ms TimeoutTask, and its own
     * finish callback still installs the tree. It throws if a load is already tracked.
     */
    override fun doCreatePreloadTask(): Task? {
        val renderer = renderer
        var seasonId = this.seasonId
        if (seasonLoadTask != null) throw IllegalStateException("seasonLoadTask is not null, seasonId=" + seasonId)
        this.loadingSeasonId = seasonId
        val tree = createLoadTask(renderer, seasonId)
        seasonLoadTask = tree
        var timeoutTask = TimeoutTask(2000L, tree)
        timeoutTask.setName("SpriteTreeSeasonBook.doCreatePreloadTask, timeoutTask")
        return timeoutTask
    }

    /**
     * Runs when the renderer is created. It cancels any load and starts a new one for the current
     * season even when that season is already shown.
     */
    private fun startSeasonLoad() {
        val renderer = renderer
        // The shown tree leaves the display, with the stub standing in for it during the load.
        if (hasCustomContainer) detachSpriteTree()
        if (landscapeStub == null && useLandscapeStub) addLandscapeStub()
        seasonLoadTask?.cancel()
        val seasonId = this.seasonId
        this.loadingSeasonId = seasonId
        val tree = createLoadTask(renderer, seasonId)
        tree.start()
        seasonLoadTask = tree
    }

    private fun removeLandscapeStub() {
        val parent = dob as DisplayContainer
        var prev = checkNotNull(this.landscapeStub)
        parent.removeChild(prev)
        prev.dispose()
        landscapeStub = null
    }

    private fun addLandscapeStub() {
        // Only one stub may exist; callers check landscapeStub before calling.
        if (landscapeStub != null) throw RuntimeException("landscapeStub is not null")
        var stub = SkyTintSprite(view)
        val skyH = view.horizonY
        (dob as DisplayContainer).addChild(stub)
        // Example: horizonY 400, vectorScale 2, view height 1000 give y 398 and height 600.
        stub.y = skyH - 1 * vectorScale

        stub.width = view.width.toFloat()
        stub.height = (view.height - skyH).toFloat()
        landscapeStub = stub
    }

    private fun attachSpriteTree() {
        // The tree root becomes both a child of dob and the container, so findDob lookups and
        // parts see the new tree.
        isReady = true
        var contentRoot = checkNotNull(checkNotNull(spriteTree).getRoot())
        (dob as DisplayContainer).addChild(contentRoot)
        this.container = contentRoot
        // The fade runs only over a stub; without one the root keeps whatever alpha it already
        // has.
        if (landscapeStub != null) startFadeIn()
        onLoadSucceeded()
        doContentAttach()
    }

    /**
     * Hooks run before the root is removed. The fade timer is stopped so its ticks cannot touch a
     * detached root, and the container is replaced with an empty one.
     */
    private fun detachSpriteTree() {
        isReady = false
        onDetachHook()
        doContentDetach()
        this.fadeTimer?.let {
            it.stop()
            it.onTick.removeListener(onFadeTickListener)
        }
        fadeTimer = null
        this.customContainer?.let {
            var parent = dob as DisplayContainer
            // The root is removed only if it is still dob's child.
            if (it.parent === parent) {
                parent.removeChild(it)
            }
        }
        this.container = DisplayContainer()
    }

    private val onRendererChange = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            // A detached part cannot add a stub or tree, so the load waits for doAttach.
            if (isAttached) {
                startSeasonLoad()
            } else {
                // handled on part attach
                isStartPending = true
            }
        }
    }

    private var loadStartRecorded: Boolean = false

    private val onLoadStartListener = object : EventListener<TaskEvent> {
        override fun onEvent(trigger: TaskEvent?) {
            // The finish callback checks this flag to warn when a finish comes without a recorded
            // start.
            loadStartRecorded = true
            if (isDisposed) {
                with(CrashReporter) { recordException(IllegalStateException("SpriteTreeSeasonBook LoadTask.onStartSignal(), but part disposed")) }
                return
            }

            landscape.onPartLoadStart()
        }
    }

    private val onLoadFinishCallback = object : Task.Callback {
        // onPartLoadFinish is reported after finishLoad even when the load failed; it is skipped
        // only if finishLoad throws.
        override fun onFinish(e: TaskEvent) {
            if (!loadStartRecorded) {
                Log2.warn("Season load start is not recorded, path=$path")
            }
            loadStartRecorded = false
            finishLoad()
            landscape.onPartLoadFinish()
        }

        // The task state is checked, and tracking is cleared before the success check. A failed or
        // cancelled load therefore leaves the old tree in place and allows a new load.
        private fun finishLoad() {
            var task = checkNotNull(seasonLoadTask)
            if (task.isRunning) {
                throw IllegalStateException("seasonLoadTask is running")
            }
            if (!task.isStarted) {
                throw IllegalStateException("seasonLoadTask was not started")
            }
            val loadedSeasonId = loadingSeasonId
                ?: throw IllegalStateException("SeasonBook, loadingSeasonId is null, skipped, this=" + this)

            task.onStartSignal.removeListener(onLoadStartListener)
            task.onFinishCallback = null
            seasonLoadTask = null
            loadingSeasonId = null
            if (!task.isSuccess) return

            // A tree that finished after dispose is released instead of shown.
            if (isDisposed) {
                checkNotNull(task.spriteTree).dispose()
                return
            }

            // spriteName records the season now shown; restartSeasonLoadIfChanged compares against
            // it.
            spriteName = loadedSeasonId
            if (isAttached) detachSpriteTree()
            getSpriteTree()?.dispose()
            setSpriteTree(task.spriteTree)
            val landscapeInfo = landscape.info
            val newSpriteTree = getSpriteTree()
            if (newSpriteTree != null) {
                if (isAttached) attachSpriteTree()
            } else {
                val landscapeId = landscapeInfo?.id
                val error = task.error
                val isSuccess = task.isSuccess
                val isCancelled = task.isCancelled
                throw IllegalStateException(
                    "spriteTree is null, loadedSeasonId=" + loadedSeasonId +
                    ", landscape=" + landscapeId +
                    ", task.error=" + error +
                    ", task.isSuccess=" + isSuccess +
                    ", task.isCancelled=" + isCancelled
                )
            }
        }
    }

    /**
     * Example: loading "summer" while the season is now "winter" cancels that task. If spriteName
     * is already "winter" it stops there; otherwise a "winter" load starts. If "winter" is already
     * loading, it returns at once.
     */
    private fun restartSeasonLoadIfChanged() {
        var seasonId = seasonId
        loadingSeasonId?.let {
            if (seasonId == it) return
            var loadTask = checkNotNull(seasonLoadTask)
            loadTask.cancel()
            seasonLoadTask = null
        }
        if (this.spriteName == seasonId) return
        val renderer = renderer
        if (seasonLoadTask != null) error("seasonLoadTask is not null, seasonId=$seasonId")
        loadingSeasonId = seasonId
        val task = createLoadTask(renderer, seasonId)
        task.start()
        seasonLoadTask = task
    }

    /**
     * Every task gets the shared start listener and finish callback. fileResidence 1 is the
     * default, and attachTo switches to 2.
     */
    private fun createLoadTask(renderer: MpPixiRenderer, seasonId: String): SpriteTreeLoadTask {
        val task = when (fileResidence) {
            1 -> createAssetLoadTask(renderer, seasonId)
            2 -> createLandscapeLoadTask(renderer, seasonId)
            else -> throw IllegalStateException("Unexpected fileResidence=$fileResidence")
        }
        task.onStartSignal.addListener(onLoadStartListener)
        task.onFinishCallback = onLoadFinishCallback
        return task
    }

    private fun createAssetLoadTask(renderer: MpPixiRenderer, seasonId: String): SpriteTreeLoadTask {
        // The trailing 4 is passed through to SpriteTreeDiskLoadTask as is.
        val assetUrl = buildAssetUrl(seasonId)
        return SpriteTreeDiskLoadTask(renderer, assetUrl, 4)
    }

    private fun createLandscapeLoadTask(renderer: MpPixiRenderer, seasonId: String): SpriteTreeLoadTask {
        val path = AppdataServer.LANDSCAPE_ROOT_URL + "/" + nativeLandscapePath
        // The usage-mark path ends in the season id, which markSeasonFileUsage reads back.
        val relPath = AppdataServer.buildRelativePathForLandscapeResource(nativeLandscapePath + "/" + seasonId)
        val prepareDir = "appdata/landscape/" + nativeLandscapePath
        val task = SpriteTreeDownloadTask(
            landscape,
            seasonId,
            loadPriority,
            path,
            prepareDir
        )
        task.loadState = 12

        // Each change of the download marks the season's files as used; persistent listeners stay
        // on the task.
        task.changeEvent.addPersistentListener(object : EventListener<Any> {
            override fun onEvent(trigger: Any?) {
                markSeasonFileUsage(relPath)
            }
        })

        // The landscape tracks the download once the task starts.
        task.onStartSignal.addPersistentListener(object : EventListener<TaskEvent> {
            override fun onEvent(trigger: TaskEvent?) {
                landscape.addTask(task)
            }
        })

        return task
    }

    private fun markSeasonFileUsage(relPath: String) {
        // Example: "x/winter" gives the season id "winter". A path with no slash, or one whose
        // last part is not in SeasonMap.SEASONS, raises an error; for the second case, the season
        // and path are first set as CrashReporter keys.
        val index = relPath.lastIndexOf("/")
        if (index == -1) error("slash missing in path")
        val seasonId = relPath.substring(index + 1)
        if (!SeasonMap.SEASONS.contains(seasonId)) {
            with(CrashReporter) {
                setStringKey("season", seasonId)
                setStringKey("filePath", relPath)
                error("File name is not a season")
            }
        }
        // 12 hours is 43,200,000 ms and 7 days is 604,800,000 ms; both fit in an Int before
        // toLong.
        val maxAge = if (DebugFlags.isDebug) {
            // 12 hours in millis
            60 * 60 * 1000 * 12
        } else {
            // 7 days in millis
            7 * 24 * 60 * 60 * 1000
        }
        YoModel.appdataRepo.markFileUsage(relPath, maxAge.toLong())
    }

    private fun scheduleFileUsageMark() {
        // If no season has loaded yet, there is nothing to mark.
        var seasonId = spriteName ?: return
        val relPath = AppdataServer.buildRelativePathForLandscapeResource(nativeLandscapePath + "/" + seasonId)
        // The mark is posted on the thread controller and skipped if the part is disposed by the
        // time it runs.
        App.getThreadController().post {
            if (isDisposed) return@post
            markSeasonFileUsage(relPath)
        }
    }

    /**
     * Switches all later loads to the landscape's appdata files; a load already running keeps its
     * source.
     */
    fun attachTo(landscape: Landscape, priority: Int) {
        fileResidence = 2
        this.nativeLandscapePath = AppdataServer.resolveNativeLandscapePath(landscape.requireInfo().id)
        this.loadPriority = priority
    }

    private fun buildAssetUrl(seasonId: String): String {
        var landscapePathId = landscape.assetsPath
        val customPath = customAssetsPath
        if (customPath != null) landscapePathId = customPath
        val landscapeUrl = if (this.assetsSubPath != null) landscapePathId + "/" + assetsSubPath else landscapePathId
        return "assets://" + landscapeUrl + "/" + seasonId
    }

    private val onFadeTickListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val timer = checkNotNull(fadeTimer)
            val delta = timer.delay
            // Alpha rises by delay/600 a tick, so the fade takes about 600 ms.
            fadeAlpha += delta / 600f
            // With a 16 ms delay, alpha passes 1 on the 38th tick. It is clamped to 1, the timer
            // is dropped and the stub is removed.
            if (fadeAlpha > 1) {
                fadeAlpha = 1f
                timer.stop()
                timer.onTick.removeListener(this)
                fadeTimer = null
                if (landscapeStub != null)

                    removeLandscapeStub()
            }
            applyFadeAlpha()
        }
    }

    private fun applyFadeAlpha() {
        checkNotNull(customContainer).setAlpha(fadeAlpha)
    }

    /**
     * When the renderer reports that a render is required, the fade is skipped: the stub goes and
     * alpha is set to 1. Otherwise alpha starts at 0 and a 16 ms timer raises it.
     */
    fun startFadeIn() {
        val stage = checkNotNull(landscape.getStage())
        var renderer = stage.renderer
        if (renderer.isRenderRequired()) {
            if (landscapeStub != null) removeLandscapeStub()
            fadeAlpha = 1f
            applyFadeAlpha()
            return
        }

        fadeAlpha = 0f
        applyFadeAlpha()

        if (fadeTimer != null) {
            with(CrashReporter) { recordException(IllegalStateException("seasonFadeInTimer != null")) }
        }

        var timer = DelayTimer(16L)
        timer.onTick.addListener(onFadeTickListener)
        timer.start()
        fadeTimer = timer
    }
}
