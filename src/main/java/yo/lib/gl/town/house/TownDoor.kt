/*
 * Lets a door hold landscape actors in its current display clip, behind its other children, and on
 * detach removes and disposes every actor it holds. spawnMan takes a man off the street and turns
 * him to face the front. It places him near the door's entry point, converting street coordinates
 * into the door clip's coordinates, and marks the door busy.
 */
package yo.lib.gl.town.house

import app.common.Log2
import random.RandomSource
import yo.lib.gl.town.man.Man
import yo.lib.mp.gl.house.Door
import yo.lib.mp.gl.house.Room
import yo.lib.mp.gl.landscape.actor.LandscapeActor

open class TownDoor(room: Room, name: String = "door") : Door(room, name) {
    private val actors = ArrayList<LandscapeActor>()

    fun addActor(actor: LandscapeActor) {
        currentMc.addChildAt(actor, 0)
        actors.add(actor)
    }

    override fun detach() {
        super.detach()
        var i = 0
        val n = actors.size
        // Each pass takes the last actor, and removeActor shrinks the list. Because n is captured
        // before the loop, it counts the passes, and the loop empties the list.
        while (i < n) {
            val actor = actors[actors.size - 1]
            if (actor.isDisposed) {
                Log2.logSevere("Door.dispose(), actor is disposed, actor=$actor")
            }
            removeActor(actor)
            actor.dispose()
            i++
        }
    }

    fun removeActor(actor: LandscapeActor) {
        actor.parent?.removeChild(actor)
        actors.remove(actor)
    }

    fun spawnMan(man: Man) {
        val town = man.streetLife
        if (town.isChild(man)) {
            town.removeActor(man)
        }
        man.isOutside = false
        man.manBody.selectArmature("Front")
        val tempPoint = this.tempPoint
        // The offset lies within enterRadius on either side of the entry point. For example, with
        // radius 10 and nextFloat 0.25, 10*2*(0.5-0.25) gives +5.
        tempPoint.x = enterScreenPoint.x + enterRadius*2*(0.5f - RandomSource.Random.nextFloat())
        tempPoint.y = enterScreenPoint.y
        var pos = town.container.localToGlobal(tempPoint)
        pos = currentMc.globalToLocal(pos, pos)
        man.worldX = pos.x
        man.worldY = pos.y
        addActor(man)
        man.direction = 4
        isBusy = true
        man.setBigThreat(true)
        man.canDragUp = false
    }
}
