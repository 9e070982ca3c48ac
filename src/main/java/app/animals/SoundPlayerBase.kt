package app.animals

import app.task.SoundFactory
import app.task.SoundManager
import app.task.SoundPool

/**
 * A player of clips it chooses itself, on the landscape's [soundManager]: the owner [start]s and
 * [stop]s it ([onStart], [onStop]); its clips play on its [channel], a sound pool of its own, heard
 * only while [isEnabled]; [volume] scales them all.
 */
abstract class SoundPlayerBase(@JvmField val soundManager: SoundManager) {
    private var pool: SoundPool? = null

    var isEnabled = true
        set(value) {
            field = value
            pool?.setActive(value)
        }

    var volume = 1f

    var isStarted = false
        private set

    fun start() {
        if (isStarted) return
        isStarted = true
        onStart()
    }

    fun stop() {
        if (!isStarted) return
        isStarted = false
        onStop()
    }

    /**
     * The pool the clips play on, made on first use (on the GL thread); null once disposed.
     */
    fun channel(): SoundPool? {
        if (isDisposed) return null
        return pool ?: SoundFactory.createPool(soundManager).also {
            it.setActive(isEnabled)
            pool = it
        }
    }

    private var isDisposed = false

    fun dispose() {
        stop()
        isDisposed = true
        pool?.dispose()
        pool = null
    }

    protected abstract fun onStart()

    protected abstract fun onStop()
}
