/*
 * Dispatches the callbacks signal when the lifecycle reaches onStart while this listener is
 * active, or at once when setActive switches it on while the lifecycle is already at least
 * STARTED. onDestroy removes every handler from the signal. onStart and onDestroy are called only
 * if this object is also added to the lifecycle as an observer.
 */
package yo.lib

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import rs.lib.mp.event.Signal

class YoActivityCallbackListener(private val lifecycle: Lifecycle) : DefaultLifecycleObserver {
    val callbacks = Signal<Any?>()
    private var active = false

    private fun fireListeners() {
        callbacks.dispatch()
    }

    private fun flushPending() {
        callbacks.removeAll()
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        flushPending()
    }

    override fun onStart(owner: LifecycleOwner) {
        // While inactive, start events are ignored and nothing is queued for later.
        if (!active) return
        fireListeners()
    }

    fun setActive(value: Boolean) {
        val wasActive = active
        active = value
        // fire right away when switched on while the lifecycle is already started
        if (!wasActive && active && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            fireListeners()
        }
    }

    companion object
}
