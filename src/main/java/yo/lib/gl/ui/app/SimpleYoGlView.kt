/*
 * Runs a GL preload task group when the GL surface is created, lets subclasses add tasks to it,
 * and on success installs the UI atlas, skin styles and a top-right button HUD that is laid out
 * again on every stage resize. Each rendered frame records renderer stats, and when a monitor
 * TextView is set it formats them on the thread controller and writes the text into that view. On
 * dispose, the group is cancelled if it is still running, and the resize listener is removed only
 * if the preload finished successfully.
 */
package yo.lib.gl.ui.app

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView

import ui.scroll.DebugContainer

import layout.DebugLayout

import app.ui.Button2
import app.ui.DefaultSkinStyles

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.getFps
import rs.lib.mp.pixi.getTextureMemoryMb
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup

import app.common.App

import app.landscape.stage.LandscapeStage

import yo.lib.gl.stage.YoGLSurfaceView

import kotlin.math.floor

@SuppressLint("ObsoleteSdkInt")
abstract class SimpleYoGlView(activity: Activity) :
    YoGLSurfaceView(activity) {
    /**
     * Set only by onGlPreloadFinish after a successful preload, and doDispose checks it to know
     * whether the resize listener was registered.
     */
    protected var isGlPreloaded: Boolean = false
    /**
     * Set only by preloadXxhdpiUiAtlasTask; while it is null, preload finish skips the atlas, skin
     * and HUD setup and doLayout returns early, so buttonContainer is never read before it is
     * assigned.
     */
    protected var uiAtlasTask: TextureAtlasLoadTask? = null
    protected var monitorTextView: TextView? = null
    /**
     * These three counters are captured on every frame by onDrawFrame and read later by the
     * monitor formatters.
     */
    protected var lastFps: Int = 0
    protected var lastDrawCount: Int = 0
    protected var lastTotalQuadCount: Int = 0
    private var glPreloadTask: TaskGroup? = null

    /**
     * Assigned in doCreateHud, which runs only when uiAtlasTask is set, so any read before that
     * would throw.
     */
    private lateinit var buttonContainer: DebugContainer

    private val onResize: EventListener<Any?> = EventListener<Any?> {
        layout()
    }

    /**
     * The button event does not run doAAction directly; it posts the call through the thread
     * controller.
     */
    private val onAAction = EventListener<Event?> {
        App.getThreadController().post { doAAction() }
    }

    private val onBAction = EventListener<Event?> {
        App.getThreadController().post { doBAction() }
    }

    protected open fun doAAction() {
    }

    protected open fun doBAction() {
    }

    protected abstract fun doGlSurfaceCreated(glPreloadTask: TaskGroup)

    /**
     * The frame callback, name and finish callback are set before the subclass adds its tasks, and
     * start comes last, so the finish callback is in place before any task can complete.
     */
    override fun doGlSurfaceCreated() {
        val glPreloadTask = TaskGroup()
        this.glPreloadTask = glPreloadTask
        renderer.onFrame.addCallback(this::onDrawFrame)

        glPreloadTask.setName("glPreload")
        glPreloadTask.setOnFinishCallbackFun(this::onGlPreloadFinish)
        this.doGlSurfaceCreated(glPreloadTask)
        glPreloadTask.start()
    }

    private fun doCreateHud(): DisplayContainer {
        val buttonContainer = doCreateButtonContainer()
        this.buttonContainer = buttonContainer
        return buttonContainer
    }

    private fun doCreateButtonContainer(): DebugContainer {
        val stage = this.stage
        val skin = stage.getSkin()
        val layout = DebugLayout()
        // The gap scales with the UI scale; for example, a scale of 2 gives a gap of 16.
        layout.setGap(8 * skin.getUiScale())
        val container = DebugContainer(layout)
        doFillButtons(container)
        return container
    }

    private fun doFillButtons(buttonContainer: DebugContainer) {

    }

    /**
     * Adds an A button and a B button whose actions go through onAAction and onBAction to the
     * overridable doAAction and doBAction.
     */
    protected fun fillABButtons(buttonContainer: DebugContainer) {
        val buttonA = Button2()
        buttonA.init()
        buttonA.onAction.add(onAAction)
        buttonA.setLabel("A")
        buttonContainer.addChild(buttonA)

        val buttonB = Button2()
        buttonB.init()
        buttonB.onAction.add(onBAction)
        buttonB.setLabel("B")
        buttonContainer.addChild(buttonB)
    }

    private fun layout() {
        doLayout()
    }

    /**
     * apply() runs first so the container width is current, then x is set to stageWidth minus
     * width minus offset; with a stage of 1080, a width of 200 and a UI scale of 2, the offset is
     * 16, so x is 864 and y is 16.
     */
    protected open fun doLayout() {
        if (this.uiAtlasTask == null) return
        val stage = this.stage
        val skin = stage.getSkin()
        val offset = 8 * skin.getUiScale()
        buttonContainer.apply()
        val rightPadding = offset
        buttonContainer.setX(stage.getStageWidth() - buttonContainer.getWidth() -rightPadding)
        buttonContainer.setY(offset)

    }

    internal fun onGlPreloadFinish(event: TaskEvent) {
        // After a failed preload, isGlPreloaded stays false and no resize listener is registered.
        if (!event.task.isSuccess) {
            return
        }
        isGlPreloaded = true
        if (this.uiAtlasTask != null)
        {
            // The atlas and skin styles are installed before the HUD is created and added to the
            // stage.
            LandscapeStage.accessor.getInstance().setUiAtlas(this.uiAtlasTask!!.atlas)
            val stage = this.stage
            val skin = stage.getSkin()
            skin.setStyles(DefaultSkinStyles(skin))

            val hud = this.doCreateHud()
            stage.addChild(hud)
        }
        doGlPreloadFinish()
        // Layout runs once right away, and later runs again on each stage resize.
        layout()
        stage.onResize.add(onResize)
    }

    override fun doDispose() {
        val preloadTask  = glPreloadTask
        if (glPreloadTask != null) {
             if (preloadTask?.isRunning == true) {
                 preloadTask.cancel()
             }
        }
        // The resize listener exists only after a successful preload, so its removal is guarded by
        // the same flag.
        if (isGlPreloaded) {
            stage.onResize.remove(onResize)
        }

        super.doDispose()
    }

    protected open fun doGlPreloadFinish() {
    }

    protected fun preloadXxhdpiUiAtlasTask(): TextureAtlasLoadTask {
        val task = TextureAtlasLoadTask(renderer, "ui", 2)
        task.prefixIndex = 4
        // The level is 512 times the density scale, truncated; for example, a scale of 1.5 gives
        // 768.
        task.qualityLevel = (512 * ScreenDensity.getScale(4)).toInt();
        uiAtlasTask = task
        return task
    }

    protected open fun doDrawFrame() {

    }

    /**
     * Runs on each renderer frame: subclass drawing happens first, then the stats are captured,
     * and the text formatting and view update are handed to the thread controller.
     */
    private fun onDrawFrame(it: Any?) {
        doDrawFrame()

        lastFps = renderer.getFps()
        lastDrawCount = renderer.getDrawCount()
        lastTotalQuadCount = renderer.getTotalQuadCount()
        if (monitorTextView != null) {
            App.getThreadController().execute {
                val builder: StringBuilder = doFormatMonitor()
                // Copies the monitor text into the 128-char buffer; the end index is capped at
                // the buffer size, so only the first 128 chars are copied.
                builder.getChars(0, minOf(builder.length, charArray.size), charArray, 0)
                monitorTextView?.text = builder.toString()
            }
        }
    }

    protected open fun doFormatMonitor(): StringBuilder {
        val builder = StringBuilder()
        builder.setLength(0)
        builder.append("FPS: ").append(lastFps).append("\n")
        // Used and maximum heap size in megabytes
        val usedMb: Double = Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0
        val maxMb: Double = Runtime.getRuntime().maxMemory() / 1048576.0
        // Both values are floored to two decimals, so a used size of 123.4567 MB is shown as
        // 123.45.
        builder.append("Memory: ").append(floor(usedMb * 100) / 100).append("/").append((floor(maxMb * 100)) / 100)
            .append(" MB")
        return builder
    }

    protected fun fullFormatMonitor(): StringBuilder {
        val builder = StringBuilder()
        builder.setLength(0)
        builder.append("FPS: ").append(lastFps).append("\n")
        builder.append("Draw count: ").append(lastDrawCount).append("\n")
        builder.append("Quad count: ").append(lastTotalQuadCount).append("\n")
        val usedMb: Double = Runtime.getRuntime().totalMemory() / 1048576.0 - Runtime.getRuntime().freeMemory() / 1048576.0
        val maxMb: Double = Runtime.getRuntime().maxMemory() / 1048576.0
        builder.append("Memory: ").append(floor(usedMb * 100) / 100).append("/").append((floor(maxMb * 100)) / 100)
            .append(" MB").append("\n")
        builder.append("\n")
        builder.append("App Texture Manager: ").append("" + renderer.getTextureMemoryMb()).append(" MB").append("\n")
        // The inner floor on heap MB and the outer floor make this a whole number; for example,
        // 45.7 texture MB plus a heap of 130.9 MB gives floor(175.7), which is 175.0.
        builder.append("Total: ").append((floor(renderer.getTextureMemoryMb() + floor(Runtime.getRuntime().totalMemory() / 1048576.0)) * 100) / 100).append(" MB")
        return builder
    }

    /**
     * A fixed buffer of 128 chars that onDrawFrame reuses on every frame.
     */
    protected val charArray = CharArray(128)

}
