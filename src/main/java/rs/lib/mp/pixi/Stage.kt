/*
 * Root display container for a thread. Each stage registers itself under the id of the thread that
 * creates it, and current() returns the one for the calling thread until doDispose removes it. It
 * holds the pixel size and orientation, the background colour, signals for size, scale, scroll and
 * keys, and an update signal driven by a 12-hour timer. The interaction manager, UI manager and
 * font cache are built lazily, and touches enter through dispatchTouch.
 */
package rs.lib.mp.pixi

import app.common.App
import app.sound.ClockController
import app.sound.DelayTimer
import app.ui.UiManager
import ui.UiScheme
import color.ColorTransformUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.BoxManager
import font.FontManager

open class Stage(val renderer: MpPixiRenderer) : DisplayContainer() {

    private var atlas: TextureAtlas? = null

    private var landscape: Boolean = false

    private val stageId = App.getThreadId()

    init {
        // Registered before construction finishes, so current() can return this stage while it is
        // still being built; a second stage on the same thread replaces the first in the map.
        instances[stageId] = this
        setStage(this)
    }

    private var color = 0

    /**
     * Renamed on the JVM because this getter would otherwise clash with getWidth(), which returns
     * the same value as a Float.
     */
    @get:JvmName("widthValue")
    var width = 0
        private set

    fun getWidth(): Float = width.toFloat()

    /**
     * What a landscape lays over the stage for a promotional shot; added on first use.
     */
    val decorations: StageDecorations by lazy { StageDecorations().also { addChild(it) } }

    var height = 0
        private set

    /**
     * The height of the frame the stage is drawn in.
     */
    val frameHeight: Int
        get() = height

    /**
     * The frame clock: onTick fires every frame.
     */
    val ticker: ClockController
        get() = renderer.timer

    val orientation: Int
        get() {
            return if (landscape) {
                2
            }
            else {
                1
            }
        }

    val onScroll = Signal<ScrollEvent>()
    val onScaleChange = Signal<ScaleChangeEvent>()

    interface StageFactory {
        fun create(renderer: MpPixiRenderer): Stage
    }

    val v: FloatArray = ColorTransformUtil.create()
    val scaleArray: FloatArray
        get() = uvs
    private val uvs: FloatArray = ColorTransformUtil.create()
    val positionArray: FloatArray
        get() = indices
    private val indices: FloatArray = ColorTransformUtil.create()

    @JvmField
    var sizeEvent = Signal<Any>()
    val orientationEvent = Signal<Any>()
    val updateEvent = Signal<Any>()

    /**
     * Adding a child sets its stage root, and removeChild clears it.
     */
    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        child.setStageRoot(this)
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        child.setStageRoot(this)
    }

    override fun doDispose() {
        // After this, current() on this thread throws. textureCache, uiManager and glDisplay are
        // lazy, so touching them here creates any that were never used.
        instances.remove(stageId)
        textureCache.dispose()
        atlas?.dispose()
        atlas = null
        uiManager.dispose()
        glDisplay.cancelValidation()
        refreshTimer.event.removeListener(timerListener)
        refreshTimer.stop()
    }

    fun dispatchScale(glEvent: ScaleChangeEvent) {
        onScaleChange.dispatch(glEvent)
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        child.setStageRoot(null)
    }

    fun dispatchScroll(glEvent: ScrollEvent) {
        onScroll.dispatch(glEvent)
    }

    fun dispatchTouch(rsEvent: PixiEvent, timestamp: Long) {
        interaction.handleEvent(rsEvent, timestamp)
    }

    /**
     * Only the children are updated; the stage's own transform is not.
     */
    override fun updateTransform() {
        val n = children.size
        for (i in 0 until n) {
            val e = children[i]
            e.updateTransform()
        }
    }

    val colorRgb = floatArrayOf(0.0f, 0.0f, 0.0f)

    fun getBackgroundColor(): FloatArray = colorRgb

    /**
     * Alpha bits are ignored: 0x336699 gives 0.2, 0.4 and 0.6.
     */
    override fun setColor(newColor: Int) {
        color = newColor
        colorRgb[0] = ((newColor shr 16) and 0xFF) / 255f
        colorRgb[1] = ((newColor shr 8) and 0xFF) / 255f
        colorRgb[2] = (newColor and 0xFF) / 255f
    }

    val interaction: InteractionManager by lazy { InteractionManager(this) }

    val glDisplay: BoxManager by lazy { BoxManager(this) }

    fun setSize(newWidth: Int, newHeight: Int) {
        // An unchanged size returns early, so sizeEvent fires only on a real change.
        if (width == newWidth && height == newHeight) return
        width = newWidth
        height = newHeight
        // A square counts as landscape; before the first setSize, both isLandscape and isPortrait
        // are false.
        landscape = (newWidth >= newHeight)
        sizeEvent.dispatch(null)
    }

    private val timerListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            updateEvent.dispatch(null)
        }
    }

    private val refreshTimer = DelayTimer(12 * 60 * 60 * 1000L) // 12 hours
    val textureCache: FontManager by lazy { RendererFactory.createRendererCache(renderer) }

    /**
     * Must stay below timerListener and refreshTimer: Kotlin runs initializers in declaration
     * order, so if placed earlier this block would find them uninitialized.
     */
    init {
        refreshTimer.event.addListener(timerListener)
        refreshTimer.start()
    }

    init {
       setInteractive(true)
    }

    val uiManager: UiManager by lazy { UiManager(this) }

    val keyEvent = Signal<Any>()

    fun setAtlas(value: TextureAtlas) {
        atlas = value
        // The atlas is also handed to the font manager, which creates that lazy manager if it does
        // not exist yet.
        textureCache.initAtlas(value)
    }

    fun getAtlas(): TextureAtlas {
        // Throws until setAtlas is called, and again after dispose.
        return checkNotNull(atlas)
    }

    /**
     * The UI manager, which holds the skin's scale and styles.
     */
    fun getSkin(): UiManager = uiManager

    fun getUiScheme(): UiScheme = uiManager

    fun getStageWidth(): Float = width.toFloat()

    /** The stage's size in pixels. */
    fun getPixelWidth(): Int = width

    fun getPixelHeight(): Int = height

    /**
     * The UI's display measures: its scale (the screen density) among them.
     */
    val display: UiManager
        get() = uiManager

    /**
     * Dispatched when the stage's size changes (sizeEvent).
     */
    val onResize: Signal<Any>
        get() = sizeEvent

    companion object {
        fun current(): Stage {
            // Throws when no stage is registered for the calling thread; get and getInstance both
            // call this.
            return checkNotNull(instances[App.getThreadId()])
        }

        private val instances = HashMap<Long, Stage>()

        fun getInstance(): Stage = current()

        /** Reaches the current stage, whose scratch colour transform the parts fill: colorTransformHolder.get().v. */
        val colorTransformHolder: Companion
            get() = this

        fun get(): Stage = current()

    }

    /** Taller than wide. */
    fun isPortrait(): Boolean = width < height

    fun isLandscape(): Boolean {
        return landscape
    }
}
