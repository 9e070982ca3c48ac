package app.airport

import rs.lib.mp.gl.actor.Dob

/**
 * A plane of the runway: its [part], the part's actor ([dob]) and the script that flies it.
 */
class RunawayPlane(val part: PlanePart) {
    /**
     * The take-off or landing; null for a plane that stands where it is put (a screenshot's).
     */
    var script: PlaneBehavior? = null

    val dob: Dob
        get() = part.actor

    fun updateLight() {
        part.updateLight()
    }

    /**
     * Sets the plane going with its script; without one it stays where it is.
     */
    fun start() {
        script?.let { part.setScript(it) }
    }
}
