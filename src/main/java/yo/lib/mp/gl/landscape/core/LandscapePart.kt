package yo.lib.mp.gl.landscape.core

import app.landscape.stage.LandscapeStage
import app.task.SoundManager
import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskGroup
import rs.lib.mp.task.TimeoutTask

/**
 * A node of a landscape's part tree. A part finds its display object ([dob]) by [path] in the
 * display tree of its parent (or makes one), lives through init, attach, detach and dispose with
 * its landscape, follows the play state, and hears every context change through
 * [doLandscapeContextChange].
 *
 * @param path the name of the part's display object in the parent's tree; null for a part that
 * draws into its parent's container
 * @param layerName the name of the layer (a container in the parent's tree) where a display
 * object that is not found gets created
 */
open class LandscapePart @JvmOverloads constructor(
    @JvmField var path: String? = null,
    @JvmField val layerName: String? = null,
) {
    constructor(landscape: Landscape) : this() {
        this.landscape = landscape
    }

    var name: String? = path

    private var landscapeRef: Landscape? = null

    var landscape: Landscape
        @JvmName("landscapeValue") get() = checkNotNull(landscapeRef) { "landscape missing, path=$path" }
        @JvmName("assignLandscape") set(value) {
            landscapeRef = value
        }

    var parent: LandscapePart? = null
        private set

    var children = ArrayList<LandscapePart>()
        protected set

    /**
     * The display object of this part, set while attached.
     */
    var dob: DisplayObject? = null

    /**
     * A display object that this part made itself; it leaves the display tree on detach.
     */
    var createdDob: DisplayObject? = null

    /**
     * The container children are drawn into, when it is not the part's own [dob].
     */
    var customContainer: DisplayContainer? = null

    /** Whether the part has a container of its own (the custom one or its container dob), not only its parent's. */
    open val hasCustomContainer: Boolean
        get() = customContainer != null || isAutoContentContainer && dob is DisplayContainer

    /**
     * When false, the children get their display objects only from a [customContainer] that the
     * part sets in the display tree, and wait for it (a season book's empty stand-in holds none).
     */
    var isAutoContentContainer = true

    /**
     * Where this part's content and its children's display objects go: the custom container, else
     * the part's own container, else the parent's container. Setting it while attached attaches
     * the children again, so that they find their display objects in the new tree.
     */
    var container: DisplayContainer
        @JvmName("containerValue") get() = customContainer ?: (if (isAutoContentContainer) dob as? DisplayContainer else null)
            ?: checkNotNull(parent) { "container missing, path=$path" }.container
        set(value) {
            if (customContainer === value) return
            val reattach = isAttached && !isDetaching
            if (reattach) detachChildren()
            customContainer = value
            if (reattach) attachChildren()
        }

    /**
     * Distance from the viewer, in landscape units; NaN when the part has none.
     */
    var distance = Float.NaN
        @JvmName("distanceValue") get
        @JvmName("assignDistance") set(value) {
            field = value
            doDistanceChange()
        }

    fun getDistance(): Float = distance

    fun setDistance(value: Float) {
        distance = value
    }

    /**
     * The distance that drives this part's parallax, when it differs from [distance].
     */
    var parallaxDistance = Float.NaN
        @JvmName("assignParallaxDistance") set

    fun setParallaxDistance(value: Float) {
        parallaxDistance = value
    }

    /**
     * The dob's position in landscape units, set (times [vectorScale]) when the part attaches; NaN
     * keeps the position the art gives it.
     */
    @JvmField
    var vectorX = Float.NaN
    @JvmField
    var vectorY = Float.NaN

    /**
     * The dob's depth key in its parent, for z-ordering; NaN when unset.
     */
    var pseudoZ = Float.NaN
        @JvmName("assignPseudoZ") set

    fun setPseudoZ(value: Float) {
        pseudoZ = value
        dob?.pseudoZ = value
    }

    /**
     * The distance that drives the vertical parallax, when it differs from the horizontal one.
     */
    var yParallaxDistance = Float.NaN

    /**
     * Pixels per landscape unit; the view's, unless set.
     */
    var vectorScale: Float = Float.NaN
        @JvmName("vectorScaleValue") get() = if (field.isNaN()) view.vectorScale else field
        @JvmName("assignVectorScale") set

    var isInited = false
        private set
    var isStarted = false
        protected set
    var isAttached = false
        protected set
    var isDisposed = false
        private set
    private var isDetaching = false

    /** isVisible as the Java groups read it. */
    fun getVisible(): Boolean = isVisible

    /**
     * A hidden part stays detached while its parent is attached.
     */
    var isVisible = true
        set(value) {
            if (field == value) return
            field = value
            val parent = parent ?: return
            if (!parent.isAttached) return
            if (value) parent.attachChild(this) else detach()
        }

    /**
     * True once the part's preload task has finished well; a part added to an attached parent
     * is preloaded before it attaches.
     */
    var isPreloaded = false

    var preloadTask: Task? = null

    /**
     * When above 0, the part's own preload task is waited for at most this long; the part then
     * attaches and the task goes on by itself.
     */
    var preloadTaskTimeoutMs = 0L

    private var playState = false
    private var parallaxX = 0f
    private var parallaxY = 0f
    private val tempColorTransform = FloatArray(8)

    open val isPlay: Boolean
        get() = playState

    /** The play state, as the parts read it. */
    protected val play: Boolean
        get() = playState

    val context: LandscapeContext
        @JvmName("contextValue") get() = landscape.context

    val view: LandscapeView
        @JvmName("viewValue") get() = checkNotNull(getViewOrNull()) { "view missing, path=$path" }

    fun getLandscape(): Landscape = landscape

    fun setLandscape(value: Landscape) {
        landscape = value
    }

    fun getContext(): LandscapeContext = context

    fun getView(): LandscapeView = view

    fun getContainer(): DisplayContainer = container

    fun getVectorScale(): Float = vectorScale

    fun setVectorScale(value: Float) {
        vectorScale = value
    }

    val renderer: MpPixiRenderer
        @JvmName("rendererValue") get() = context.renderer

    fun getRenderer(): MpPixiRenderer = renderer

    val stage: LandscapeStage
        get() = context.stage

    val soundManager: SoundManager
        get() = context.soundManager

    /**
     * True when a part below this one has a parallax distance of its own, so the parallax is
     * reflected part by part rather than on this part's display object as a whole.
     */
    val isParallaxSetInDescendant: Boolean
        get() = children.any { !it.parallaxDistance.isNaN() || it.isParallaxSetInDescendant }

    open fun getViewOrNull(): LandscapeView? = parent?.getViewOrNull()

    fun requireParent(): LandscapePart = checkNotNull(parent) { "parent missing, path=$path" }

    fun requireDob(): DisplayObject = checkNotNull(dob) { "dob missing, path=$path" }

    /**
     * Adding a child again moves it to the end, so it comes after (above) the others.
     */
    fun add(part: LandscapePart) {
        if (part.parent === this && !isAttached) {
            children.remove(part)
            children.add(part)
            return
        }
        check(part.parent == null) { "part already has a parent, path=${part.path}" }
        part.parent = this
        children.add(part)
        part.setPlay(isPlay)
        if (isInited) part.init()
        if (isAttached) attachChild(part)
    }

    private fun attachChild(part: LandscapePart) {
        if (!part.isVisible) return
        val task = if (part.isPreloaded) null else part.requestCompositePreloadTask()
        if (task == null) {
            part.isPreloaded = true
            part.attach()
            return
        }
        part.preloadTask = task
        task.onFinishSignal.add(PartPreloadListener(task, part))
        task.start()
    }

    fun remove(part: LandscapePart) {
        if (part.parent !== this) return
        if (part.isAttached) part.detach()
        children.remove(part)
        part.parent = null
    }

    fun removeAll() {
        while (children.isNotEmpty()) {
            remove(children[children.size - 1])
        }
    }

    fun init() {
        if (isInited) return
        isInited = true
        if (landscapeRef == null) {
            landscape = requireParent().landscape
        }
        doInit()
        for (child in ArrayList(children)) {
            child.init()
        }
    }

    open fun attach() {
        if (isAttached) return
        isAttached = true
        doAttachDob()
        if (!isStarted) {
            isStarted = true
            doStart()
        }
        doAttach()
        attachChildren()
        doAfterAttach()
    }

    open fun detach() {
        if (!isAttached) return
        isDetaching = true
        detachChildren()
        doDetach()
        doDetachDob()
        isAttached = false
        isDetaching = false
    }

    protected fun attachChildren() {
        if (!isAutoContentContainer && customContainer?.parent == null) return
        for (child in ArrayList(children)) {
            if (child.parent === this && child.isVisible) child.attach()
        }
    }

    protected fun detachChildren() {
        for (child in ArrayList(children)) {
            child.detach()
        }
    }

    open fun dispose() {
        if (isDisposed) return
        // Detach takes the made display object out of the tree; it is released below.
        val made = createdDob
        detach()
        while (children.isNotEmpty()) {
            children[children.size - 1].dispose()
        }
        preloadTask?.let {
            if (it.isRunning) it.cancel()
        }
        preloadTask = null
        doDispose()
        made?.let {
            it.parent?.removeChild(it)
            if (!it.isDisposed) it.dispose()
        }
        createdDob = null
        customContainer = null
        parent?.remove(this)
        isDisposed = true
    }

    open fun setPlay(value: Boolean) {
        if (playState == value) return
        playState = value
        if (isAttached) doPlay(value)
        for (child in ArrayList(children)) {
            child.setPlay(value)
        }
    }

    fun landscapeContextChange(delta: LandscapeContextDelta) {
        if (!isAttached) return
        doLandscapeContextChange(delta)
        for (child in ArrayList(children)) {
            child.landscapeContextChange(delta)
        }
    }

    fun layout() {
        if (!isAttached) return
        doLayout()
        for (child in ArrayList(children)) {
            child.layout()
        }
    }

    /**
     * Passes a named event (a tap on a landscape object, a debug command) down the tree until a
     * part takes it.
     */
    fun specialEvent(name: String): Boolean {
        if (doSpecialEvent(name)) return true
        for (child in ArrayList(children)) {
            if (child.specialEvent(name)) return true
        }
        return false
    }

    fun halfDayTick() {
        if (!isAttached) return
        doHalfDayTick()
        for (child in ArrayList(children)) {
            child.halfDayTick()
        }
    }

    fun opened() {
        for (child in ArrayList(children)) {
            child.opened()
        }
    }

    /**
     * One task that preloads this part and all below it, or null when none needs preloading.
     */
    fun requestCompositePreloadTask(): Task? {
        val own = doCreatePreloadTask()?.let { if (preloadTaskTimeoutMs > 0) TimeoutTask(preloadTaskTimeoutMs, it) else it }
        val tasks = children.mapNotNull { it.requestCompositePreloadTask() }
        if (tasks.isEmpty()) return own
        val group = TaskGroup()
        group.name = "LandscapePart preload, path=$path"
        if (own != null) group.add(own)
        for (task in tasks) {
            group.add(task)
        }
        return group
    }

    /**
     * The symbol [name] built anew for this part, as its parent finds or builds it (what this part built of a
     * symbol stays under the symbol's name in its own container, so that is not looked into).
     */
    open fun buildDobForKeyOrNull(name: String?): DisplayObject? = parent?.findDobOrNull(name)

    /**
     * The display object under [name] in this part's tree, or as its parent finds or builds it.
     */
    open fun findDobOrNull(name: String?): DisplayObject? {
        if (name == null) return null
        val own = (customContainer ?: dob as? DisplayContainer)?.getChildByNameOrNull(name)
        return own ?: buildDobForKeyOrNull(name)
    }

    fun buildDobForKey(name: String): DisplayObject {
        return buildDobForKeyOrNull(name) ?: throw IllegalStateException("dob not found, key=$name, path=$path")
    }

    /**
     * Tints [dob] as the context's light shows a thing of [material] at [distance].
     */
    @JvmOverloads
    fun setDistanceColorTransform(dob: DisplayObject, distance: Float, material: String? = null) {
        val ct = tempColorTransform
        context.computeColorTransform(ct, distance, material)
        dob.setColorTransform(ct)
    }

    fun requestDobParallaxDistance(): Float {
        if (!parallaxDistance.isNaN()) return parallaxDistance
        if (!distance.isNaN()) return distance
        return parent?.requestDobParallaxDistance() ?: Float.NaN
    }

    open fun reflectParallax() {
        if (!isAttached) return
        doReflectParallax()
    }

    /**
     * Shifts the display object by the view's parallax offset for this part's distance.
     */
    protected open fun doReflectParallax() {
        val dob = dob ?: return
        val view = getViewOrNull() ?: return
        val offset = view.getParallaxOffset(requestDobParallaxDistance())
        val x = offset.x
        var y = offset.y
        if (!yParallaxDistance.isNaN()) {
            y = view.getParallaxOffset(yParallaxDistance).y
        }
        dob.x = dob.x + x - parallaxX
        dob.y = dob.y + y - parallaxY
        parallaxX = x
        parallaxY = y
    }

    /**
     * Finds or makes the display object: the one [doCreateDob] makes, else the one under [path]
     * in the parent's tree (added to the layer or parent container when built apart), else a new
     * container under [path] in the layer or parent container.
     * A part without a path draws into its parent's container.
     */
    protected open fun doAttachDob() {
        val parent = parent ?: return
        val created = doCreateDob()
        if (created == null && path == null) return
        var found = if (created == null) parent.findDobOrNull(path) else null
        // A season book builds the symbol anew, outside the tree: it goes in like a made one.
        if (found == null || found.parent == null) {
            val layer = parent.findDobOrNull(layerName) as? DisplayContainer ?: parent.container
            val made = found ?: created ?: DisplayContainer().also { it.name = path }
            layer.addChild(made)
            createdDob = made
            found = made
        }
        dob = found
        if (!vectorX.isNaN()) found.x = vectorX * vectorScale
        if (!vectorY.isNaN()) found.y = vectorY * vectorScale
        if (!pseudoZ.isNaN()) found.pseudoZ = pseudoZ
        parallaxX = 0f
        parallaxY = 0f
    }

    protected open fun doDetachDob() {
        val dob = dob
        if (dob != null && (parallaxX != 0f || parallaxY != 0f)) {
            dob.x = dob.x - parallaxX
            dob.y = dob.y - parallaxY
        }
        parallaxX = 0f
        parallaxY = 0f
        createdDob?.let { it.parent?.removeChild(it) }
        createdDob = null
        this.dob = null
    }

    protected open fun doCreateDob(): DisplayObject? = null

    protected open fun doInit() {
        // to override
    }

    protected open fun doStart() {
        // to override
    }

    protected open fun doAttach() {
        // to override
    }

    protected open fun doAfterAttach() {
        // to override
    }

    protected open fun doDetach() {
        // to override
    }

    protected open fun doDispose() {
        // to override
    }

    protected open fun doPlay(play: Boolean) {
        // to override
    }

    protected open fun doLayout() {
        // to override
    }

    protected open fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // to override
    }

    protected open fun doSpecialEvent(name: String): Boolean {
        return false
    }

    protected open fun doHalfDayTick() {
        // to override
    }

    protected open fun doDistanceChange() {
        // to override
    }

    protected open fun doCreatePreloadTask(): Task? {
        return null
    }

    override fun toString(): String {
        return "LandscapePart(path=$path, name=$name)"
    }
}
