/*
 * Base panel over a MomentPanel's MomentModel that keeps its colour and alpha in step with the
 * stage theme. It runs a TextureTaskFactory render cache only while it is staged with its world
 * enabled. doInit builds the child tree. Stage add reads the theme, subscribes to theme changes
 * and starts the cache, and stage removal undoes both. Subclasses supply the layout, skin, model
 * and a style-change hook.
 */
package inspector

import app.indicator.IndicatorModel
import app.ui.TextureTaskFactory
import app.ui.UiControl
import font.TextField
import layout.DebugLayout
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.Rect2
import ui.crumb.CrumbBar
import ui.scroll.DebugContainer
import yo.lib.mp.model.location.moment.MomentModel

abstract class MomentPanel(@JvmField var momentModel: MomentModel) : UiControl() {
    private var themeAlpha = 0f
    private var eventDispatcher = Signal<Any?>()
    @JvmField
    var onChanged = Signal<Any?>()
    private val renderCache = TextureTaskFactory()
    private var panelShown = true
    /**
     * Created on first read; setIsShown always reads it, but doInit reads it only when the panel
     * is shown.
     */
    val panelContainer by lazy {
        CrumbBar()
    }
    @JvmField
    var panelEnabled = true
    protected lateinit var scrolledContainer: DebugContainer
    @JvmField
    var backdrop: DisplayContainer? = null

    /**
     * Whether the panel may fold to its small view; the screen turns it off in display mode 2.
     */
    var foldable = true
        private set

    fun setFoldable(value: Boolean) {
        if (foldable == value) return
        foldable = value
        invalidate()
    }

    fun isShown(): Boolean {
        return panelShown
    }

    fun setIsShown(value: Boolean) {
        if (panelShown == value) return
        panelShown = value
        DisplayUtils.addOrRemoveChild(this, panelContainer, value)
    }

    @JvmField
    protected var layoutEnabled = false
    @JvmField
    protected var items: MutableList<UiControl> = ArrayList()
    @JvmField
    protected var transform = Rect2()
    @JvmField
    protected var padding = 5
    /**
     * Calls createSkin on every read and stores nothing; dataModel does the same with createModel.
     */
    val skinView: TextField
        get() {
            return createSkin()
        }
    val dataModel: IndicatorModel
        get() {
            return createModel()
        }


    val renderCacheView: TextureTaskFactory
        get() {
            return renderCache
        }
    val cacheSize: Int
        get() {
            return renderCache.size()
        }
    protected fun refresh() {
        readStyle()
        layoutContent()
    }

    private var color2 = 0xffffff
    val alphaValue: Float
        get() {
            return themeAlpha
        }
    val colorValue: Int
        get() {
            return color2
        }
    /**
     * Leaves the last values in place when there is no stage or theme. A NaN alpha stays NaN; a
     * theme alpha of 0.8 becomes 0.4 while the world is disabled.
     */
    private fun readStyle() {
        val theme = stage?.theme ?: return
        color2 = theme.getInt("color")
        themeAlpha = theme.getFloat("alpha")
        if (!themeAlpha.isNaN() && !isWorldEnabled()) {
            // halve the alpha while the world is disabled
            themeAlpha *= 0.5f
        }
    }

    /**
     * Being staged and enabled starts the cache, and losing either stops it; a call that would not
     * change the running state does nothing.
     */
    private fun updateCache() {
        val active = stage != null && isWorldEnabled()
        if (renderCache.isRunning() == active) {
            return
        }
        if (active) {
            renderCache.start(this)
        } else {
            renderCache.stop()
        }
    }

    protected abstract fun onStyleChanged()

    abstract fun layoutContent()
    protected abstract fun createSkin(): TextField
    protected abstract fun createModel(): IndicatorModel

    /**
     * The cache is disposed only if doInit has run.
     */
    override fun doDispose() {
        if (isInitialized) {
            renderCache.dispose()
        }
    }

    override fun doInit() {
        scrolledContainer = DebugContainer(DebugLayout())
        scrolledContainer.name = "container"
        scrolledContainer.onlyVisible = false
        renderCache.cacheEnabled = true
        renderCache.autoRefresh = true
        // The backdrop is added first so it lies beneath the container.
        backdrop?.let { addChild(it) }
        addChild(scrolledContainer)
        if (panelShown) addChild(panelContainer)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        readStyle()
        requireStage().theme.onChanged.addListener(stageListener)
        updateCache()
    }

    /**
     * Mirrors doStageAdded: it removes the same listener object and stops a running cache before
     * super runs.
     */
    override fun doStageRemoved() {
        requireStage().theme.onChanged.removeListener(stageListener)
        if (renderCache.isRunning()) renderCache.stop()
        super.doStageRemoved()
    }

    override fun setWorldEnabled(enabled: Boolean) {
        // A repeated value does nothing. A change starts or stops the cache, and refresh re-reads
        // the style so that alpha halving follows the new state.
        if (super.isWorldEnabled() == enabled) return
        super.setWorldEnabled(enabled)
        updateCache()
        refresh()
    }

    override fun isWorldEnabled(): Boolean {
        return super.isWorldEnabled()
    }

    private val stageListener = object : EventListener<Event> {

        // The style is re-read before the hook, so onStyleChanged sees the new values through
        // colorValue and alphaValue.
        override fun onEvent(event: Event?) {
            readStyle()
            onStyleChanged()
        }

    }
}
