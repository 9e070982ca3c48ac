/*
 * Holds enabled and muted flags for sound, starting enabled and unmuted. It calls the matching
 * subclass hook only when a flag actually changes, and refresh just forwards to onRefresh.
 */
package app.task

abstract class SoundSwitches(
    private val soundManager: SoundManager
) {

    abstract fun onEnabledChanged(value: Boolean)

    abstract fun onMutedChanged(value: Boolean)

    abstract fun onRefresh()

    private var enabled = true

    val isEnabled: Boolean
    get() {
        return enabled
    }

    private var muted = false

    val isMuted: Boolean
    get() {
        return muted
    }

    fun setEnabled(value: Boolean) {
        if (this.enabled == value) {
            return
        }

        this.enabled = value
        this.onEnabledChanged(value)
    }

    fun setMuted(value: Boolean) {
        if (this.muted == value) {
            return
        }

        this.muted = value
        this.onMutedChanged(value)
    }

    fun refresh() {
        this.onRefresh()
    }
}
