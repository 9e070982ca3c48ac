/*
 * Walk behavior that sends a street creature to one of the street's two ends and marks it exited
 * when the walk finishes normally.
 */
package yo.lib.gl.town.creature

import yo.lib.gl.creature.WalkBehavior
import yo.lib.gl.town.street.Street

class StreetWalkScript(creature: StreetCreature, private val street: Street) : WalkBehavior(creature) {
    var targetAnchor = 0
    @JvmField
    var autoExit = true

    override fun doFinish() {
        super.doFinish()
        creature.canDragHorizontally = false
        // A cancelled walk, anchor 0 or a cleared autoExit leaves the creature in place.
        if (!isCancelled && targetAnchor != 0 && autoExit) {
            creature.exited()
        }
    }

    override fun doStart() {
        creature.canDragHorizontally = true
        if (targetAnchor == 0) {
            // With no anchor chosen, direction 2 heads to anchor 2 and any other direction heads
            // to anchor 1.
            targetAnchor = if (creature.direction == 2) 2 else 1
        }
        // Anchor 1 walks out past the street's x1 end, anchor 2 past its x2 end
        if (targetAnchor == 1) {
            // Offsetting by half the width puts the whole body beyond the street end.
            targetX = street.x1 - creature.width / 2
        } else if (targetAnchor == 2) {
            targetX = street.x2 + creature.width / 2
        }
        super.doStart()
    }

    @JvmName("setTargetAnchorValue")
    fun setTargetAnchor(targetAnchor: Int) {
        this.targetAnchor = targetAnchor
    }
}
