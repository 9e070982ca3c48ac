package yo.lib.mp.gl.landscape.core

import app.common.App
import app.common.Log2
import app.common.LogBuffer
import app.gl.Projection2
import app.landscape.stage.LandscapeStage
import app.nav.NavGraph
import app.util.FloatMath
import observable.LandscapeContext
import observable.LandscapeContextDelta
import precipitation.PrecipBox
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoDelta

/**
 * Represents created (instantiated) landscape
 */
open class Landscape : DisplayContainer {
	val initSignal = Signal<Event>()
	val viewChangeSignal = Signal<Event>()
	val seasonLoadSignal = Signal<Event>()
	val contextChangeSignal = Signal<Event>()
	
	/**
	 * Usually [playSignal] is not fired when play state set in constructor
	 */
	var isPlay: Boolean
        get() = play
		set(value) {
			// Setting the same value is a no-op. Before setup, or after dispose, only the flag is
			// stored and playSignal does not fire.
			if (play == value) return
			play = value
			if (started && !isDisposed) {
				layers.setPlay(value)
				doPlayChange(value)
				playSignal.dispatch(null)
			}
		}

	val isAttached: Boolean
		get() = attached
	val isStarted: Boolean
        get() = started

    val isSeasonLoading: Boolean
        get() = seasonLoadRequestCounter != 0

    /**
     * True while the landscape loads the content of a new season; [onLoadFinish] fires when it is
     * done.
     */
    val isLoading: Boolean
        @JvmName("isLoadingValue") get() = isSeasonLoading

    /** isLoading, in the call form the store shots use. */
    fun isLoading(): Boolean = isSeasonLoading

    /** Dispatched when the last pending part load has ended (onLoadFinish). */
    val onLoaded: Signal<Event>
        get() = seasonLoadSignal

    val onLoadFinish: Signal<Event>
        get() = seasonLoadSignal

    /** The lightning bolts of this landscape's thunderstorm, as its sky hears of them. */
    val lightningEvents = LightningEvents()
    val hasPendingTasks: Boolean
        get() = pendingTasks.size != 0

	/**
	 * Requests of the landscape to its controller, as [LandscapeNestEvent]s by type.
	 */
	val onChanged = Signal<Event>()
	val playSignal = Signal<Any>()

	/**
	 * The same signal as [playSignal].
	 */
	val onPlayChange: Signal<Any>
		get() = playSignal
	val landscapeDeltaSignal = Signal<Any>()
	private var play = false
	private var attached = false
	private var started = false
	private var contentInited = false
	@get:JvmName("infoValue")
	var info: LandscapeInfo? = null
		set(value){
			field = value
			threadController.checkThread()
		}
		get(){
            return field
        }
	lateinit var context: LandscapeContext

    /** True once setup has given the landscape its context and info. */
    val isInitialised: Boolean
        @JvmName("isInitialisedValue") get() = this::context.isInitialized

    fun isInitialised(): Boolean = isInitialised
    private var seasonLoadRequestCounter:Int = 0
	var trackId: String? = null
	var viewWidth = -1
		private set
	var viewHeight = -1
		private set
	private var pendingTasks: MutableList<TaskEvent>
	private var precipBox: PrecipBox? = null
    var localPath: String? = null
    private var currentView: LandscapeView? = null
    private val stageTracker = PointF2()
    /**
     * Records the stack at construction time.
     */
    private val creationTrace = Exception()

    val renderer: MpPixiRenderer
        get() {
            return checkNotNull(stage).renderer
        }

    val landscapeStage: LandscapeStage
        get() = stage as LandscapeStage

    val viewState: LandLayer
		get(){
            return requireView().contentPart
        }
    var projector: Projection2
        get() = requireView().projector
        @JvmName("assignProjector") set(value) {
            requireView().projector = value
        }
    var animationNavigation: NavGraph? = null
        protected set
    /** The walk graph of the landscape's creatures, under the name their behaviours read. */
    val navGraph: NavGraph?
        get() = animationNavigation
	val contentWatcher: TaskGroup
	val stageWidth: Int
		get() = requireView().width

	val viewIndex: Int
		get() = requireView().width
    val layers: LandscapeRootPart
    val viewsLayer: LandscapePart
    
	constructor() : super() {
		pendingTasks = ArrayList()
		layers = LandscapeRootPart(this)
		// play already starts as false, so this returns early and changes nothing.
		isPlay = false
		viewsLayer = LandscapePart("views")
		layers.add(viewsLayer)
		name = "landscape"
		// Errors from content tasks go to onContentTaskError, which holds them until
		// flushPendingTasks.
		contentWatcher = TaskGroup().also {
            it.name = "Landscape content watcher"
			it.onErrorSignal.add(onContentTaskError)
		}
	}

    fun setup(context: LandscapeContext, info:LandscapeInfo) {
        threadController.checkThread()
		// Set before doInit and the layers init, so play changes made from there reach the layers.
		started = true
        val stage = context.stage
        // The stage must be set before doInit, since renderer and landscapeStage read it.
        setStage(stage)
		this.context = context
        this.info = info
        this.localPath = info.localPath
        doInit()
		layers.init()
        initSignal.dispatch(null)
        // Added after initSignal, so the precipitation box ends up after the other layers.
        precipBox = PrecipBox(context)
        layers.add(precipBox!!)
    }

    /**
     * Add child to container, but keep ordering of children by distance property
     * Invisible children are skipped when comparing distances
     * @param parent
     * *
     * @param mc
     * *
     * @param depth child is inserted before the first visible child closer than this
     */
    fun addChildByDepth(parent: DisplayContainer, mc: DisplayObject, depth: Float) {
        // Children are kept from far to near. mc goes before the first visible child nearer than
        // depth, or at the end if there is none.
        var pos = 0
        var distance: Float
        var i = 0
        val n = parent.children.size
        loop@ while (i < n) {
            val child = parent.getChildAt(i)
            if (child.isVisible) {
                distance = if (child is LandscapeActor) child.distance else Float.NaN
                // A set pseudo-Z overrides distance and is scaled by zoom. For example, pseudo-Z
                // 10 with zoom 2 gives distance 5.
                if (!java.lang.Float.isNaN(child.pseudoZ)) {
                    val vl = requireView()
                    val zoom2 = if (vl.hasProjector()) vl.projector.zoom else 1f
                    distance = child.pseudoZ / zoom2
                }
                when {
                    distance < depth -> break@loop
                }
            }
            i++
            pos++
        }
        parent.addChildAt(mc, pos)
    }

    fun onPartLoadStart() {
        seasonLoadRequestCounter++
    }

    fun onPartLoadFinish() {
        // Every decrement must match an earlier incrementSeasonLoad. Going below zero throws with
        // the log buffer, and the counter stays negative.
        var seasonLoadRequestCounter = this.seasonLoadRequestCounter-1
        this.seasonLoadRequestCounter = seasonLoadRequestCounter
        when {
            seasonLoadRequestCounter < 0 -> {
                val buffer = LogBuffer.buffer
                throw RuntimeException(
                    """
                        seasonLoadRequestCounter < 0, log...
                        $buffer
                        """.trimIndent()
                )
            }
        }
        when {
            // Fires only when the last pending season load ends.
            seasonLoadRequestCounter == 0 -> seasonLoadSignal.dispatch(null)
        }
    }

    protected open fun doInit(){
        // to override

    }

    /**
     * Keeps error events of content tasks until they are flushed
     */
    private val onContentTaskError = EventListener<TaskEvent> {
		pendingTasks.add(it)
		// Consumed so the error goes no further until it is flushed.
		it.consumed = true
    }


    /**
     * Called when the play state changes after setup
     */
    protected open fun doPlayChange(isPlay: Boolean) {
        // to override
    }

    fun flushPendingTasks(success: Boolean, isCancelled: Boolean) {
        val pendingTasks = pendingTasks
        if(pendingTasks.size == 0) return
        // The list is swapped before the handlers run, so errors raised during the flush land in
        // the new list and are not lost.
        this.pendingTasks = ArrayList()
        val n = pendingTasks.size
        for(i in 0 until n) {
            val e = pendingTasks[i] ?: continue
            // Events without a task are dropped. After a successful load the failed task runs
            // again; after a cancelled one it is cancelled too.
            val t = e.task ?: continue
            if (success) t.retry(false) else if (isCancelled) t.cancel()
        }
    }

    protected open fun addPreloadChildren(children: TaskGroup) {
        // to override

    }

    /**
     * To override: adds the landscape's own preload tasks to [parent]
     */
    protected open fun doPreload(parent: CompositeTask) {
        // to override
    }

    /**
     * To override: lays the content out once the landscape is first attached
     */
    protected open fun doContentInit() {
        // to override
    }

    /**
     * To override: called right after doContentInit, when the content is in place
     */
    protected open fun doContentReady() {
        // to override
    }

    /**
     * To override: the landscape info changed
     */
    protected open fun doInfoChange(delta: LandscapeInfoDelta) {
        // to override
    }

    /**
     * To override: the landscape context changed
     */
    protected open fun doContextChange() {
        // to override
    }

    /**
     * The landscape's view; assigning it selects it, as [setView] does.
     */
    var landscapeView: LandscapeView
        @JvmName("landscapeViewValue") get() = requireView()
        @JvmName("assignLandscapeView") set(value) = setView(value)

    /**
     * The part the landscape's views stand in: parts added here stand beside the view.
     */
    val rootPart: LandscapePart
        @JvmName("rootPartValue") get() = viewsLayer

    /**
     * A preload task of the landscape started; the content watcher follows it.
     */
    fun onLoadTaskStart(task: Task) {
        contentWatcher.add(task)
    }

    /**
     * The content watcher follows [task]: the same as [addTask].
     */
    fun trackTask(task: Task) {
        addTask(task)
    }

    fun setView(value: LandscapeView) {
        val cv = currentView
        // Re-setting the same view does nothing. Otherwise the old view is removed and its
        // listener is detached first.
        if(cv === value) return
        if(cv != null) {
            viewsLayer.remove(cv)
            cv.onChanged.remove(onLandscapeViewChange)
        }
        if(viewsLayer !== value.parent) viewsLayer.add(value)
        value.onChanged.add(onLandscapeViewChange)
        currentView = value
        contextChangeSignal.dispatch(null)
    }

    /**
     * [setView] as the airport names it.
     */
    fun attachView(value: LandscapeView) = setView(value)

    fun setViewSize(width: Int, height: Int) {
        // Sizes are compared as floats. A zero width or height is rejected and the previous size
        // is kept.
        if (FloatMath.floatsEqual(viewWidth.toFloat(), width.toFloat()) && FloatMath.floatsEqual(viewHeight.toFloat(), height.toFloat())) return
        if (width == 0 || height == 0) {
            Log2.logSevere("Landscape.setViewWidth(), unexpected input, viewportWidth=$width, viewportHeight=$height")
            return
        }
        viewWidth = width
        viewHeight = height
    }

    /**
     * To override in final landscape to play the track with given id
     */
    open fun playTrack(id: String) {
        // to override
        setTrack(id)
    }

    /**
     * To override in final landscape to set the scene of the track with given id
     */
    open fun setTrack(trackId: String) {
        // to override
    }

    /**
     * To override in final landscape to stop the track with given id
     */
    open fun stopTrack(trackId: String) {
        // to override
    }

    protected open fun onLandscapeDelta(delta: LandscapeInfoDelta) {
        // to override
    }

    protected open fun onContextChanged() {
        // to override
    }

    /**
     * Current view notifies that it has been changed
     */
    private val onLandscapeViewChange = EventListener<Event> {
        landscapeDeltaSignal.dispatch(null)
    }

    /**
     * To override: sets the view's projector up, before the parts attach.
     */
    protected open fun configureCamera() {
        // to override
    }

    /**
     * To override: draws the landscape's debug marks; called after the parts attach when debug is on.
     */
    protected open fun updateDebugLayer() {
        // to override
    }

    open fun prepareShot(shotId: String, callback: Runnable) {
        callback.run()
    }

    fun attach() {
        // Set before the hooks run, so isAttached is already true inside them.
        attached = true
        if (!contentInited) {
            contentInited = true
            doContentInit()
            doContentReady()
        }
        onBeforeAttach()
        configureCamera()
        layers.attach()
        if (isDebugEnabled()) updateDebugLayer()
        onAfterAttach()
		// Listeners are registered only after the layers attach. detach removes them first, in
		// reverse order.
		requireInfo().onChange.add(onInfoChanged)
		context.onChange.add(onContextChange)
		checkNotNull(stage).updateEvent.add(onHalfDayTick)
    }

    fun addTask(task: Task) {
        threadController.checkThread()
        contentWatcher.add(task)
        // The watcher is never started itself, so it hears the errors of its tasks directly.
        task.onErrorSignal.add(onContentTaskError)
    }

    protected open fun onBeforeAttach() {
        // to override
    }

    protected open fun onAfterAttach() {
        // to override
    }

    fun detach() {
        attached = false
		requireStage().updateEvent.remove(onHalfDayTick)
		context.onChange.remove(onContextChange)
		requireInfo().onChange.remove(onInfoChanged)
        layers.detach()
		onDetach()
		doStop()
    }

	private val onContextChange = EventListener<DeltaEvent> {
		val delta = (it as DeltaEvent).delta as LandscapeContextDelta
		onContextChanged()
		doContextChange()
		layers.landscapeContextChange(delta)
	}

    protected open fun onDetach() {
        // to override
    }

    /**
     * The landscape left the screen: to override to take away what it laid over the stage
     */
    protected open fun doStop() {
        // to override
    }

    override fun doDispose() {
        contentWatcher.onErrorSignal.remove(onContentTaskError)
		val info = info
		// Info owned by the background thread is not disposed here.
		if(info != null && info.threadController != App.backgroundThread) {
			info.dispose()
		}
		super.doDispose()
    }

    override fun doBeforeChildrenDispose() {
        layers.dispose()
    }

    fun createPreloadTask(): Task {
        val children = TaskGroup()
        children.name = "Landscape preload, landscape=$this"
        addPreloadChildren(children)
        doPreload(children)
        // The composite layer preload is optional. With none, only the subclass children run.
        val task = layers.requestCompositePreloadTask()
        if (task != null) {
            children.add(task)
        }
        return children;
    }

    fun setProjector(value: Projection2) {
        requireView().projector = value
    }


    fun layoutContent() {
        layers.layout()
    }

    fun onAttached() {
        layers.opened()
    }

    /**
     * Called when landscape info changes
     */
    private val onInfoChanged = EventListener<Event> {
            val delta = (it as DeltaEvent).delta as LandscapeInfoDelta
            onLandscapeDelta(delta)
            doInfoChange(delta)
            // Layout is posted rather than run inside the change callback, and only for full or
            // manifest changes.
            threadController.post {
                if (delta.all || delta.manifest) {
                    layoutContent()
                }
            }
    }

    fun requireInfo(): LandscapeInfo {
        return info ?: throw IllegalStateException("Required value was null.")
    }

    fun handleCommand(k: String) {
        layers.specialEvent(k)
    }

    fun hasView(): Boolean = currentView != null

    fun getInfo(): LandscapeInfo? = info

    /** The main-thread instance of the landscape's info (info is this thread's sealed copy). */
    val mainInfo: LandscapeInfo
        get() = requireInfo().mainInfo

    /**
     * The part the landscape's views stand in; [setView] adds the selected view there.
     */
    fun getRootPart(): LandscapePart = viewsLayer

    fun selectView(value: LandscapeView) {
        setView(value)
    }

    /**
     * Asks for the layout again, after the content changed its size.
     */
    fun invalidate() {
        invalidateLayout()
    }

    fun requireView(): LandscapeView {
        return currentView ?: throw IllegalStateException("Required value was null.")
    }

    val view: LandscapeView
        get() = requireView()

    fun getLandscapeView(): LandscapeView = requireView()

    val landscapeInfo: LandscapeInfo
        get() = requireInfo()

    /**
     * What the landscape's water mirrors comes from its view (see [LandscapeView.reflectionSource]).
     */
    val reflectionOwner: LandscapeView
        get() = view

    /**
     * The landscape's own season model, when its seasons differ from the climate's; see
     * ClimateUtil.reflectSeasonId.
     */
    var seasonId: String? = null

    /**
     * The folder of the landscape's files in the assets, "landscape/<short id>".
     */
    open val assetsPath: String
        get() = "landscape/" + requireInfo().id.substringAfterLast('.')

    /**
     * The folder the landscape's files are loaded from: its local folder, else its assets folder.
     */
    val rootPath: String
        get() = localPath ?: assetsPath

    fun getScreenWidth(): Int = viewWidth

    fun getScreenHeight(): Int = viewHeight

    /**
     * Sets the screen size of the landscape; the layout follows at the next [updateLayout].
     */
    fun setSize(width: Int, height: Int) {
        if (width == viewWidth && height == viewHeight) return
        setViewSize(width, height)
        invalidateLayout()
    }

    fun invalidateLayout() {
        isLayoutInvalid = true
    }

    fun updateLayout() {
        if (!isLayoutInvalid || !attached) return
        isLayoutInvalid = false
        layoutContent()
    }

    /**
     * The mode a promo script shows the landscape in ("daySwipe"); null for the normal one.
     */
    @set:JvmName("assignMode")
    var mode: String? = null

    fun setMode(value: String?) {
        mode = value
    }

    private var isLayoutInvalid = true

    private val onHalfDayTick = EventListener<Any> {
        layers.halfDayTick()
    }

    /**
     * The landscape editor's mode; while it is enabled, decorations such as chimney smoke are not
     * spawned.
     */
    class EditMode {
        var isEnabled = false
    }

    companion object {
        @JvmField
        val editMode = EditMode()

        private var debug = false
        fun isDebugEnabled(): Boolean {
            return debug
        }
    }
}
