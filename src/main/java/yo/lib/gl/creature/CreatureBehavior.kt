/*
 * Base class for creature scripts that keeps the creature as a typed field.
 */
package yo.lib.gl.creature

import rs.lib.mp.gl.actor.DragScript

open class CreatureBehavior(creature: Creature) : DragScript(creature) {
    @JvmField
    var creature: Creature = creature
}
