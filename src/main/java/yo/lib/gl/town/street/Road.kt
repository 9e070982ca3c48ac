/*
 * Holds a road segment spanning x1..x2 and depths z1..z2, and keeps the list of actors on it. Each
 * addition or removal is signalled through onActorAdded or onActorRemoved. Both signals carry one
 * reused ActorEvent whose actor is set only for the length of the dispatch.
 */
package yo.lib.gl.town.street

import java.util.ArrayList
import rs.lib.mp.event.Signal
import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.Dob

open class Road @JvmOverloads constructor (
    @JvmField
    var x1: Float,
    @JvmField
    var x2: Float,
    @JvmField
    var z1: Float,
    z2: Float = Float.NaN
) {
    @JvmField
    var id: String? = null
    private var streetLife: StreetLife? = null
    @JvmField
    var onActorAdded = Signal<Any?>()
    @JvmField
    var onActorRemoved = Signal<Any?>()
    /**
     * Shared by every dispatch. Its actor is cleared afterwards, so listeners must read it during
     * the dispatch rather than keep the event.
     */
    private val currentActorEvent = ActorEvent("child", null)
    @JvmField
    var intersections = ArrayList<Intersection>()
    val actors = ArrayList<Dob>()
    @JvmField
    var z2: Float = if (z2.isNaN()) z1 else z2

    fun add(actor: Dob) {
        actors.add(actor)
        currentActorEvent.actor = actor
        onActorAdded.dispatch(currentActorEvent)
        currentActorEvent.actor = null
    }

    fun remove (actor: Dob) {
        val index = actors.indexOf(actor)
        // Removing an actor that is not on the road does nothing and dispatches no signal.
        if (index == -1) return
        actors.removeAt(index)
        currentActorEvent.actor = actor
        onActorRemoved.dispatch(currentActorEvent)
        currentActorEvent.actor = null

    }

    fun init (streetLife: StreetLife?) {
        this.streetLife = streetLife
    }

    override fun toString(): String {
        return "id=$id, x1=$x1, x2=$x2, z1=$z1, z2=$z2"
    }
}
