/*
 * Base for timer-driven plane scripts, exposing the plane's Dob actor.
 */
package app.airport

import rs.lib.mp.gl.actor.Dob
import rs.lib.mp.script.TimerScript2

open class PlaneBehavior(var plane: PlanePart) : TimerScript2() {
    val actor: Dob
        get() = this.plane.actor
}
