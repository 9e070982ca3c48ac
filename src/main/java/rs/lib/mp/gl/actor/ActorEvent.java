/*
 * Event of a given type carrying the Dob it concerns in a public field.
 */
package rs.lib.mp.gl.actor;

import rs.lib.mp.event.Event;

public class ActorEvent
extends Event {
	public Dob actor;

public ActorEvent (String type, Dob actor) {
	super(type);
	this.actor = actor;
}
}
