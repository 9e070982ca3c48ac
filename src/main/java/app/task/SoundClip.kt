/*
 * Base for a playable clip at a file path. It keeps speed, volume, pause, repeat count, label and
 * auto-release state, and passes speed, volume and pause changes to the subclass hooks. start
 * calls onStart at most once, and the player task is built lazily from createPlayer.
 */
package app.task

import app.common.App
import rs.lib.mp.task.BaseTask

abstract class SoundClip(val path: String) {

    abstract fun createPlayer(): BaseTask

    abstract fun onStart()

    abstract fun onStop()

    abstract fun onRelease()

    /**
     * Falls back to the main thread when no GL thread controller exists.
     */
    private val dispatcher = App.glThreadController ?: App.mainThread

    private var started = false

    val isStarted: Boolean
    get() {
        return started
    }

    // A repeat count of -1 means the clip loops forever
    val isInfinite: Boolean
    get() {
        return this.repeatCount == -1
    }

    private var autoRelease = false

    fun getIsAutoRelease(): Boolean {
        return this.autoRelease
    }

    private var paused = false

    /**
     * Only the first call runs onStart; started is only ever set to true here, so later calls do
     * nothing.
     */
    fun start() {
        if (this.started) {
            return
        }

        this.started = true

        this.onStart()
    }

    /**
     * Built on first read and reused after that, so every reader gets the same task.
     */
    val player: BaseTask by lazy { this.createPlayer() }

    private var repeatCount: Int = 0

    fun getRepeatCount(): Int {
        return this.repeatCount
    }

    fun setRepeatCount(value: Int) {
        this.repeatCount = value
    }

    private var label: String? = null

    fun getLabel(): String? {
        return this.label
    }

    fun setLabel(value: String?) {
        this.label = value
    }

    private var speed: Float = 0f

    fun getSpeed(): Float {
        return this.speed
    }

    fun setSpeed(value: Float) {
        if (this.speed == value) return

        // Clamped to -1..1, e.g. 1.5 becomes 1. The equality check uses the raw value, so calling
        // with 1.5 again compares it against the stored 1 and calls onApplySpeed again.
        this.speed = minOf(1f, maxOf(-1f, value))
        this.onApplySpeed(this.speed)
    }

    fun setPaused(value: Boolean) {
        // The hook runs only on a real change, so repeated pauses are not forwarded.
        if (this.paused == value) {
            return
        }

        this.paused = value
        this.onApplyPause(value)
    }

    fun setAutoRelease(value: Boolean) {
        this.autoRelease = value
    }

    private var volume = 1f

    fun getVolume(): Float {
        return this.volume
    }

    fun setVolume(value: Float) {
        if (this.volume == value) return

        // Clamped to 0..1, e.g. 1.4 is stored and applied as 1.
        this.volume = minOf(1f, maxOf(0f, value))
        onApplyVolume(this.volume)
    }

    abstract fun onApplySpeed(value: Float)

    abstract fun onApplyVolume(value: Float)

    abstract fun onApplyPause(value: Boolean)

    private var gain = 1f

    fun getGain(): Float {
        return this.gain
    }

}
