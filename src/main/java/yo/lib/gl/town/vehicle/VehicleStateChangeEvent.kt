/*
 * Actor event named "state" that carries a vehicle's new and previous state codes.
 */
package yo.lib.gl.town.vehicle

import rs.lib.mp.gl.actor.ActorEvent
import rs.lib.mp.gl.actor.Dob

class VehicleStateChangeEvent(actor: Dob, val state: Int, val oldState: Int) : ActorEvent("state", actor)
