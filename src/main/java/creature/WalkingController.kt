/*
 * On start, loops the creature's walk animation and sets a horizontal velocity. Each tick then
 * moves worldX by that velocity times the elapsed time.
 */
package creature

class WalkingController(creature: WalkingCreatureActor) : CreatureController(creature) {

    private var speedCache = Float.NaN
    override fun doStart() {
        creatureBody.setAnimation(0, creature.walkAnimationName, true, false)
        // Speed 100 at content scale 1, zScale 1 and directionSign -1 gives vx -0.1.
        creature.vx = creature.speed*content.scale/1000*creature.zScale*creature.directionSign
    }

    override fun doTick(deltaTime: Long) {
        creature.worldX += creature.vx*deltaTime
    }
}
