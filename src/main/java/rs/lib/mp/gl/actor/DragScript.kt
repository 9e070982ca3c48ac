package rs.lib.mp.gl.actor

// The script that an actor runs while it is pressed and dragged; Dob hands it the motion events.
open class DragScript(actor: Dob) : Actor2dScript(actor)
