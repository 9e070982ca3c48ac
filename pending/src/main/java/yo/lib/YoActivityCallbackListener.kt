package yo.lib

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.d_2
import rs.lib.mp.event.Signal

/**
 * Fires the callbacks on the lifecycle's start callback, but only while active is set;
 * setActive(true) also fires at once if the lifecycle is already at least STARTED.
 */
class YoActivityCallbackListener(private val lifecycle: Lifecycle) : DefaultLifecycleObserver {
    val callbacks = Signal<Any?>()
    private var active = false

    private fun fireListeners() {
        callbacks.dispatch()
    }

    private fun flushPending() {
        callbacks.removeAll()
    }

    override fun a(owner: LifecycleOwner) {
        d_2.d(this, owner)
    }

    override fun b(owner: LifecycleOwner) {
        d_2.a(this, owner)
    }

    override fun d(owner: LifecycleOwner) {
        d_2.c(this, owner)
    }

    override fun e(owner: LifecycleOwner) {
        d_2.f(this, owner)
    }

    /**
     * Clears every listener from the signal, so callbacks must be added again after this lifecycle
     * event.
     */
    override fun f(owner: LifecycleOwner) {
        flushPending()
    }

    override fun g(owner: LifecycleOwner) {
        if (!active) return
        fireListeners()
    }

    fun setActive(value: Boolean) {
        val wasActive = active
        active = value
        // fire right away when switched on while the lifecycle is already started
        if (!wasActive && active && lifecycle.b().a(Lifecycle.State.STARTED)) {
            fireListeners()
        }
    }

    companion object
}
