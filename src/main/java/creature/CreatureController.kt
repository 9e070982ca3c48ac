/*
 * Drag script for a walking creature that gives direct access to its content and body.
 */
package creature

import rs.lib.mp.gl.actor.DragScript
import rs.lib.mp.pixi.DisplayObject

open class CreatureController(val creature: WalkingCreatureActor) : DragScript(creature) {
    val content: DisplayObject get() = creature.content
    val creatureBody: CreatureBody get() = creature.bodyCon
}
