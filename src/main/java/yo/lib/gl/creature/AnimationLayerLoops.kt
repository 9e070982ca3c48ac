package yo.lib.gl.creature

import app.creature.animation.CreatureAnimationLayer
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The loop completions of the layer's armature, as WalkBehavior subscribes to them with add and
 * remove. The layer forwards each completed loop on its events signal with no payload; listeners
 * added here get a "loopComplete" Event instead.
 */
val CreatureAnimationLayer.armature: ArmatureLoops
    get() = ArmatureLoops(events)

class ArmatureLoops(private val events: Signal<Event>) {
    fun add(f: (Event) -> Unit) = events.add(LoopListener(f))

    fun remove(f: (Event) -> Unit) = events.remove(LoopListener(f))

    /**
     * Equal for equal listeners, so remove finds the wrapper that add registered.
     */
    private class LoopListener(private val f: (Event) -> Unit) : (Event?) -> Unit {
        override fun invoke(e: Event?) = f(e ?: Event(LOOP_COMPLETE))

        override fun equals(other: Any?) = other is LoopListener && other.f == f

        override fun hashCode() = f.hashCode()
    }

    companion object {
        const val LOOP_COMPLETE = "loopComplete"
    }
}
