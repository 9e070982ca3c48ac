package rs.lib.mp.pixi

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.common.Task2
import app.ui.UiManager
import app.state.Devices
import app.gl.EglContextHandle
import app.gl.GlFunctions
import app.gl.ShaderManager
import app.sound.ClockController
import app.sound.DelayTimer
import app.task.RenderSettings
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.GlThreadController

/**
 * Drives one GL render loop: runs queued actions, renders the stage, then advances timing. Frame
 * work must run on the thread owned by threadController.
 */
abstract class MpPixiRenderer(@JvmField var name: String) {
    @JvmField
    var onBeforeRender = Signal<Any>()
    @JvmField
    var onAfterRender = Signal<Any>()
    var onTextureReady = Signal<Event>()
        private set
    var onResize = Signal<Any>()
        private set
    @JvmField
    var onPaused = Signal<Any>()
    @JvmField
    var onFrameEnd = Signal<Any>()
    /**
     * A new GL context is ready (the old one's textures and shaders were dropped first).
     */
    val onCreated = Signal<Event>()
    val onDropped = Signal<Event>()
    private var renderSettings: RenderSettings? = null
    var maxAnisotropy: Int = 1
        private set
    var maxTextureSize = 0
        private set
    private var halfFloatSupported = false
    val batchCapacity: Int
        get() = renderBatch.getLastQuadCount()
    private var frozen = false
    var viewMatrix: FloatArray? = null
    var renderConfig: Rect2? = null
    var transform: FloatArray = Matrix2.identity()
        private set
    private var ready = false
    lateinit var threadController: GlThreadController
        protected set
    lateinit var stage: Stage

    /** The stage's UI manager (its scale, styles and colours). */
    val uiManager: UiManager
        get() = stage.uiManager
    private var initialized = false
    protected lateinit var renderBatch: BatchRenderer
    private var glContext: EglContextHandle? = null
    var glVersion = 2
        private set
    var width = 0
        private set
    var height = 0
        private set
    private var disposed = false
    private var lastFrameTime = 0L
    private var accumulatedTime = 0
    private var frameCount = 0
    private var frameDelayMs = 0L
    @JvmField
    val timer = ClockController()

    /**
     * Dispatched when a lost GL context is back; what lives in GL memory (textures) is loaded
     * again.
     */
    val onContextRestored = Signal<Event>()

    /**
     * Set by a host that shows still frames (a preview, a test): what would fade in shows at once.
     */
    var isAnimationDisabled = false
    var fps = 0
        private set
    private var startTime = -1L
    private var active = false
    private var contextLost = false
    private val ticker by lazy {
        DelayTimer(2000L, 1)
    }
    val textureManager: MpTextureManager by lazy {
        createTextureManager()
    }
    @JvmField
    var scale = 1f

    val canRender: Boolean
        get() {
            if (Devices.tracksGlContext()) {
                // On devices that track the context, checkNotNull throws if setGlContext was never
                // called.
                return !checkNotNull(glContext).isNoContext
            }
            return true
        }

    fun renderObject(dob: DisplayObject) {
        if (dob.isWorldVisible()) {
            renderBatch.renderNode(dob)
        }
        // Flushes even when the object is hidden, so batched quads from earlier nodes are still
        // drawn.
        renderBatch.flush()
    }

    fun setViewportSize(newWidth: Int, newHeight: Int) {
        // An unchanged size skips the matrix rebuild and the onResize dispatch.
        if (width == newWidth && height == newHeight) {
            return
        }
        width = newWidth
        height = newHeight
        val matrix = transform
        // Maps pixels to clip space with y flipped: for width 800, x=0 gives -1 and x=800 gives
        // +1.
        matrix[0] = 2f / newWidth
        matrix[5] = -2f / newHeight
        matrix[12] = -1f
        matrix[13] = 1f
        stage.setSize(newWidth, newHeight)
        GlFunctions.instance.setViewport(0, 0, newWidth, newHeight)
        GlFunctions.viewportWidth = newWidth
        GlFunctions.viewportHeight = newHeight
        onResize.dispatch(null)
    }

    fun setFrameRate(rate: Int) {
        if (frameRate == rate) {
            return
        }
        frameRate = rate
        // Integer milliseconds per frame, truncated: 50 gives 20, 60 gives 16. A rate of zero
        // gives infinity, which toLong clamps to Long.MAX_VALUE.
        frameDelayMs = (1000f / rate.toFloat()).toLong()
    }

    fun runOnRenderThread(lambda: () -> Unit) {
        // Runs at once only on the render thread with a live context; otherwise it waits for the
        // next renderFrame.
        if (isRenderThread() && canRender) {
            lambda.invoke()
        } else {
            threadController.post {
                pendingActions.add(lambda)
            }
        }
    }

    protected fun queryCapabilities() {
        val anisotropy = FloatArray(1)
        val maxSize = IntArray(1)
        val gl = GlFunctions.instance
        val extensions = checkNotNull(gl.getString(gl.extensions()))
        var min = 0
        if (extensions.contains("filter_anisotropic")) {
            gl.getFloatv(gl.maxAnisotropyName(), anisotropy)
            val supported = anisotropy[0].toInt()
            // Anisotropy is capped at 8; without the extension it stays 0.
            min = minOf(supported, 8)
        }
        this.maxAnisotropy = min
        gl.getIntegerv(gl.maxTextureSizeName(), maxSize)
        maxTextureSize = maxSize[0]
        val version = gl.getString(gl.versionName()) ?: "2.0"
        val versionNumber = if (version.contains("OpenGL ES 3.")) 3 else 2
        glVersion = versionNumber
        Log2.log("glVersion=$versionNumber")
        // Half-float color buffers need ES 3 with the extension, or ES 3.2
        if (glVersion < 3 || !extensions.contains("color_buffer_half_float")) {
            // ES 3.2 supports half-float colour buffers even without the extension string.
            if (version.contains("OpenGL ES 3.2")) {
                halfFloatSupported = true
                return
            }
            halfFloatSupported = false
            return
        }
        halfFloatSupported = true
    }

    /** No frames are drawn while the renderer is not active. */
    fun isPaused(): Boolean = !active

    fun setActive(value: Boolean) {
        if (!value) {
            // Going inactive also clears the lost-context flag and restarts the watchdog, and
            // stamps lastFrameTime so the next delta starts from now.
            setContextLost(false)
            ticker.reset()
            lastFrameTime = App.timeMs()
        }
        active = value
    }

    fun assertRenderThread(from: String) {
        if (!isRenderThread()) {
            throw RuntimeException("$from Wrong GL thread")
        }

    }

    open fun dispose() {
        timer.dispose()
        disposed = true
        ticker.onTick.removeListener(stageListener)
        shaderManager.dispose()
    }

    fun renderFrame() {
        if (threadController.isDisposed()) {
            return
        }
        // The watchdog starts only while active.
        if (active && !contextLost && !ticker.isRunning()) {
            ticker.start()
        }
        // While the context is lost no queued work runs, so pending actions keep until it is
        // restored.
        if (contextLost) {
            onPaused.dispatch(null)
            return
        }
        // Only actions present at the start are run and removed; ones added while running wait for
        // the next frame.
        val size = pendingActions.size
        if (size != 0) {
            for (i in 0 until size) {
                pendingActions[i].invoke()
            }
            pendingActions.subList(0, size).clear()
        }
        val currentStage = stage
        textureManager.onDispose()
        // An event, not null: its listeners (the building lights) take a non-null one.
        staticRenderSignalValue.dispatch(staticRenderEvent)
        currentStage.updateTransform()
        renderBatch.renderFrame()
        // Deferred actions run after the batch has rendered this frame.
        val deferredSize = deferredActions.size
        if (deferredSize != 0) {
            for (i in 0 until deferredSize) {
                deferredActions[i].invoke()
            }
            deferredActions.subList(0, deferredSize).clear()
        }
        onFrameEnd.dispatch(null)
        if (isRenderRequired()) {
            onTextureReady.dispatch(null)
        }
        val now = App.timeMs()
        val previous = lastFrameTime
        var delta = 0L
        // The first frame only records the time and reports a zero delay.
        if (previous == 0L) {
            lastFrameTime = now
            timer.lastTime = now
            timer.setDelayTime(0L)
        } else {
            val elapsed = now - previous
            // A backwards clock step counts as zero elapsed time.
            if (elapsed >= 0L) {
                delta = elapsed
            }
            lastFrameTime = now
            accumulatedTime += delta.toInt()
            // Once at least a second has accumulated, fps becomes the frame count since the last
            // reset.
            if (accumulatedTime >= 1000) {
                fps = frameCount
                frameCount = 0
                accumulatedTime = 0
            }
            frameCount++
            timer.lastTime = now
            timer.setDelayTime(delta)
        }
        threadController.processCallbacks()
    }

    fun enqueueDeferred(lambda: () -> Unit) {
        threadController.post {
            deferredActions.add(lambda)
        }
    }

    fun enqueueDeferredRunnable(runnable: Task2) {
        enqueueDeferred { runnable.run() }
    }

    fun enqueuePending(lambda: () -> Unit) {
        threadController.post {
            pendingActions.add(lambda)
        }
    }

    private fun isRenderThread(): Boolean {
        return threadController == App.glThreadController
    }

    fun invalidateTextures() {
        textureManager.invalidateTextures()
    }

    abstract fun isRenderRequired(): Boolean

    /**
     * Asks the surface for a frame; only a surface that renders when dirty needs it.
     */
    open fun requestRender() {
    }

    /**
     * Counts a load that the renderer waits for (DebugFlags.pendingCount); the loader counts it
     * off when it has its pixels or has failed.
     */
    fun preload() {
        DebugFlags.pendingCount++
    }

    /**
     * Runs lambda on the renderer's thread.
     */
    fun post(lambda: () -> Unit) {
        threadController.post(lambda)
    }

    fun isHalfFloatSupported(): Boolean = halfFloatSupported

    val isHalfFloatSupported: Boolean
        @JvmName("halfFloatSupportedValue") get() = halfFloatSupported

    fun isDisposed(): Boolean = disposed

    fun isFrozen(): Boolean = frozen

    fun isInitialized(): Boolean = initialized

    fun isReady(): Boolean {
        return ready
    }

    fun onPrepare() {
    }

    /**
     * Logs a trace point of the render thread's work.
     */
    fun mark(label: String) {
        Log2.debug("$name: $label")
    }

    abstract fun onSetup()

    abstract fun createTextureManager(): MpTextureManager

    fun setReady(value: Boolean) {
        ready = value
    }

    fun setContextLost(value: Boolean) {
        val restored = contextLost && !value
        this.contextLost = value
        if (restored) onContextRestored.dispatch(null)
    }

    fun freeze() {
        frozen = true
    }

    fun unfreeze() {
        frozen = false
    }

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    fun setGlContext(context: EglContextHandle?) {
        glContext = context
    }

    fun setRenderSettings(settings: RenderSettings?) {
        renderSettings = settings
    }

    private var pendingActions = ArrayList<() -> Unit>()

    private var deferredActions = ArrayList<() -> Unit>()
    private var frameRate = 50
    var shaderManager = ShaderManager()
        private set
    /**
     * reloadCount divided by 1024 twice, as a Double: 2097152 gives 2.0.
     */
    val textureMemoryMb: Double get() = textureManager.reloadCount / 1024/ 1024.0
    val batchCount: Int get() = renderBatch.getLastDrawCalls()
    private val stageListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // A tick from the watchdog marks the context as lost.
            setContextLost(true)
        }
    }

    init {
        ticker.onTick.addListener(stageListener)
    }

    companion object

    private val staticRenderSignalValue = Signal<Event>()
    private val staticRenderEvent = Event("staticRender")

    /**
     * Dispatched on each frame before the stage is laid out and drawn, for what updates its
     * drawing once a frame (a building's lit windows).
     */
    fun getStaticRenderSignal(): Signal<Event> = staticRenderSignalValue

    /**
     * Dispatched at the end of each drawn frame (onFrameEnd).
     */
    val onFrame: Signal<Any>
        get() = onFrameEnd

    /**
     * The draw calls of the last frame.
     */
    fun getDrawCount(): Int = batchCount

    /**
     * The quads drawn in the last frame.
     */
    fun getTotalQuadCount(): Int = renderBatch.getLastQuadCount()
}

/**
 * The frames drawn in the last second (fps).
 */
fun MpPixiRenderer.getFps(): Int = fps

/**
 * The textures' estimated GPU memory in megabytes (textureMemoryMb).
 */
fun MpPixiRenderer.getTextureMemoryMb(): Double = textureMemoryMb

/**
 * The frame clock ([MpPixiRenderer.timer]) under the name the landscape views use; the renderer's
 * own private ticker is its lost-context watchdog.
 */
val MpPixiRenderer.ticker: ClockController
    get() = timer

val MpPixiRenderer.isRenderRequired: Boolean
    get() = isRenderRequired()
