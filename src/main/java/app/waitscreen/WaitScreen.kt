/*
 * Shows one page at a time over a full-size background, fades the whole screen in and out, and
 * reports when the progress task and the current page are both done. Visibility drives attachment:
 * a page is added and attached only while the screen is visible and has a parent, and it is
 * detached and removed otherwise. show and hide start a timed alpha fade. When the fade ends, a
 * one-shot pending hook runs and passes the result to the caller's DoneCallback; hide also makes
 * the screen invisible afterwards. The task's finish signal and the page's ready signal both call
 * updateFinishedState, which dispatches onStateChange only when the combined flag changes.
 */
package app.waitscreen

import app.common.App
import font.TextStyle
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.task.Task
import app.sound.DelayTimer
import yo.lib.mp.model.location.LocationManager

class WaitScreen : Box() {
    lateinit var mediumFontStyle:TextStyle
    lateinit var largeFontStyle:TextStyle
    lateinit var temperatureFontStyle:TextStyle
    var progressTask:Task? = null
        set(task) {
            val previous = field
            // Setting the same task does nothing, and null is rejected. The finish listener moves
            // from the old task to the new one, the current page receives both tasks, and the
            // finished flag is recomputed.
            if (previous == task) return
            if (task == null) error ("Required value was null.")
            previous?.onFinishSignal?.removeListener(onTaskFinished)
            field = task
            currentPage?.changeTask(task, previous)
            task.onFinishSignal.addListener(onTaskFinished)
            updateFinishedState()
        }

    private var currentPage: Page? = null
    private var waitPage: WaitPage? = null
    /**
     * True only when the task is finished and the current page, if there is one, is ready.
     */
    private var finished = false
    /**
     * Lets onAlphaChange fire only when alpha moves between exactly 1 and any other value.
     */
    private var dimmed = false
    /**
     * The one-shot hook for the end of a fade (showDoneCallback or hideDoneCallback); doneCallback
     * holds the caller's callback that this hook passes on.
     */
    private var pendingCallback:DoneCallback? = null
    private var doneCallback:DoneCallback? = null
    lateinit var locationManager:LocationManager
    private val background = ColorQuad()
    val onStateChange = Signal<Any?>()
    val onContentVisibilityChange = Signal<Any?>()

    /** onContentVisibilityChange, as the tutorials name it. */
    val onVisibilityChange: Signal<Any?>
        get() = onContentVisibilityChange
    val onAlphaChange = Signal<Any?>()
    private val fadeTimer = DelayTimer(1L)
    private var fading = false
    private var fadeStartTime = 0L
    private var fadeFromAlpha = 0f
    private var fadeToAlpha = 0f
    /**
     * The fade length in seconds; onTick multiplies it by 1000 to compare it with time in
     * milliseconds.
     */
    var fadeDuration = 0.4f

    init {
        this.name = "WaitScreen"
        background.setColor(0x142637)
        background.name = "background"
        addChild(background)
        currentPage = null
    }

    private val onTick = EventListener<Event> {
        var now = App.getTimeMs()
        if (now < fadeStartTime) {
            // clock moved backwards
            fadeStartTime = now
        }
        // Progress is linear. For example, 200 ms into a 0.4 s fade gives 0.5, so a fade from 0 to
        // 1 sets alpha to 0.5; above 1 the value is clamped and the fade completes.
        var progress = (now - fadeStartTime) / (fadeDuration * 1000)
        var isComplete = false
        if (progress > 1) {
            progress = 1f
            isComplete = true
        }

        val alpha = fadeFromAlpha + (fadeToAlpha - fadeFromAlpha) * progress
        setAlpha(alpha)

        if (isComplete) {
            // fade done
            completeFade()
        }
    }

    private val onStageResize = EventListener<Any> {
        // A hidden screen ignores resizes; doContentVisible sizes it again when it becomes
        // visible.
        if (!isVisible()) return@EventListener
        val stage = getStage() ?: error ("Required value was null.")
        setSize(stage.width.toFloat(), stage.height.toFloat())
        apply()
    }

    private val onPageChange = EventListener<Any?> {
        updateFinishedState()
    }

    private fun updatePageAttachment() {
        if (isDisposed()) return
        // Pages stay attached only while the screen is visible and in the display tree.
        val attach = isVisible() && parent != null
        val page = currentPage ?: return
        if (page.isAttached() == attach) return // state is already correct
        if (!attach) {
            page.detach()
            removeChild(page)
            return
        }
        addChild(page)
        page.setSize(getWidth(), getHeight())
        page.attach()
        invalidate()
    }

    private fun updateFinishedState() {
        val task = progressTask ?: error ("Required value was null.")
        var value = task.isFinished()
        val page = currentPage
        if (page != null) {
            value = value && page.isReady()
        }
        if (finished == value) return

        finished = value
        onStateChange.dispatch(null)
    }

    private fun cancelFade() {
        if (fading) {
            fadeTimer.stop()
            fadeTimer.onTick.removeListener(onTick)
            // A cancelled fade reports false, so a show or hide interrupted by another call still
            // completes its caller's callback, with isDone false.
            invokeCallback(false)
        }
        fading = false
    }

    private fun completeFade() {
        fading = false
        fadeTimer.stop()
        fadeTimer.onTick.removeListener(onTick)
        invokeCallback(true)
    }

    private fun startFade(alpha: Float) {
        if (fading) {
            cancelFade()
        }
        // If alpha is already at the target, the fade completes at once with true and no timer
        // starts.
        if (getAlpha() == alpha) {
            invokeCallback(true)
            return
        }
        fadeStartTime = App.getTimeMs()
        fadeFromAlpha = getAlpha()
        fadeToAlpha = alpha
        fading = true

        fadeTimer.onTick.addListener(onTick)
        fadeTimer.reset()
        fadeTimer.start()
    }

    private fun invokeCallback(isFinished: Boolean) {
        // The hook is cleared before it is called, so it runs at most once, and a callback that
        // starts a new fade keeps its own pending hook.
        val callback = pendingCallback
        pendingCallback = null
        callback?.onDone(isFinished)
    }

    fun showPage(newPage: Page) {
        val current = currentPage
        if (current == newPage) return
        // The old page loses the ready listener and is detached and removed if it is attached; the
        // new page is attached only if updatePageAttachment finds the screen visible and parented.
        if (current != null) {
            current.getOnReadyChange().removeListener(onPageChange)
            if (current.isAttached()) {
                current.detach()
                removeChild(current)
            }
        }
        newPage.getOnReadyChange().addListener(onPageChange)
        currentPage = newPage
        updatePageAttachment()
    }

    override fun doContentVisible(isVisible: Boolean) {
        getStage()?.let {
            if (isVisible) {
                it.sizeEvent.addListener(onStageResize)
                setSize(it.width.toFloat(), it.height.toFloat())
                invalidate()
                apply()
            }
            else {
                it.sizeEvent.removeListener(onStageResize)
            }
        }
        updatePageAttachment()
        onContentVisibilityChange.dispatch(null)
    }

    override fun doDispose() {
        currentPage?.let {
            // Disposes the current page only when it has no parent; a parented page is not
            // disposed here.
            if (it.parent == null) {
                if (!it.isDisposed()) it.dispose()
                currentPage = null
            }
        }
        waitPage = null
        fadeTimer.stop()
        super.doDispose()
    }

    override fun doLayout() {
        currentPage?.setSize(getWidth(), getHeight())
        background.setSize(getWidth(), getHeight())
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (isContentVisible()) {
            requireStage().let {
                setSize(it.width.toFloat(), it.height.toFloat())
            }
        }
    }

    fun show(onShow: DoneCallback) {
        if (fading) {
            cancelFade()
        }
        doneCallback = onShow
        // The pending hook passes the fade result on to onShow.
        pendingCallback = this.showDoneCallback
        setVisible(true)
        startFade(1f)
    }

    fun hide(onHide: DoneCallback) {
        if (fading) {
            cancelFade()
        }
        doneCallback = onHide
        pendingCallback = this.hideDoneCallback

        val stage = getStage() ?: error ("Required value was null.")
        // While the renderer is paused, the fade is skipped: alpha goes straight to 0 and the hide
        // hook runs, which also makes the screen invisible.
        if (stage.getRenderer().isPaused()) {
            setAlpha(0f)
            invokeCallback(true)
            return
        }
        startFade(0f)
    }

    override fun setAlpha(v: Float) {
        val isDimmed = !(v == 1f)
        if (dimmed != isDimmed) {
            dimmed = isDimmed
            onAlphaChange.dispatch(null)
        }
        super.setAlpha(v)
    }

    override fun getAlpha(): Float {
        return super.getAlpha()
    }

    fun makeOpaque() {
        setVisible(true)
        setAlpha(1f)
    }

    private val showDoneCallback = object:DoneCallback {
        override fun onDone(isDone: Boolean) {
            val callback = doneCallback
            doneCallback = null
            callback?.onDone(isDone)
        }
    }

    private val hideDoneCallback = object:DoneCallback {
        override fun onDone(isDone: Boolean) {
            val callback = doneCallback
            doneCallback = null
            callback?.onDone(isDone)
            // Visibility is turned off only after the caller's callback has run.
            setVisible(false)
        }
    }

    private val onTaskFinished = EventListener<rs.lib.mp.task.TaskEvent> {
        updateFinishedState()
    }

    fun getWaitPage(): WaitPage {
        // Created on first request and then reused; locationManager must be set before the first
        // call.
        return waitPage ?: WaitPage(this, locationManager).also {
            waitPage = it
        }
    }

    fun isFinished(): Boolean = finished

    /**
     * Returns the page without creating it, so the result is null until getWaitPage has run.
     */
    fun peekWaitPage(): WaitPage? {
        return waitPage
    }

    interface DoneCallback {
        fun onDone(isDone: Boolean)
    }

    companion object {
    }
}
