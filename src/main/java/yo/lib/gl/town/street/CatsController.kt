/*
 * Spawns cats that stroll across a randomly chosen pedestrian street, with arrivals spaced by the
 * base spawn controller's delay range. doProvidePopulateCount decides how many cats appear at the
 * start. doSpawn builds one cat, sizes it from the street's vector scale and places it. It then
 * runs a CatBrowseScript that removes and disposes the cat when it finishes.
 */
package yo.lib.gl.town.street

import app.common.FloatRange
import app.common.Orientation
import random.RandomSource
import rs.lib.mp.pixi.DisplayUtils
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.script.Script
import yo.lib.gl.town.cat.Cat
import yo.lib.gl.town.cat.CatBrowseScript
import yo.lib.gl.town.man.ClassicCreatureFactory

class CatsController(streetLife: StreetLife): AbstractStreetSpawnController(streetLife) {
    companion object {
        private val DELAY_RANGE = FloatRange(5000f, 240000f)
        private val DELAY_DEMO_RANGE = FloatRange(5000f, 5000f)
    }

    private val tempPoint = PointF2()

    init {
        this.delayRange = DELAY_RANGE
    }

    override fun doProvidePopulateCount(): Int {
        val r = RandomSource.Random.nextDouble()
        var count = 0
        // A single draw sets the count: r below 0.3 gives 1, below 0.05 gives 2 and below 0.0001
        // gives 3, so r = 0.03 yields 2.
        if (r < 0.3) count += 1
        if (r < 0.05) count += 1
        if (r < 0.0001) count += 1
        if (DELAY_RANGE === DELAY_DEMO_RANGE) count = 6
        return count
    }

    override fun doSpawn(spawnAtZero: Boolean) {
        val streetLife = this.streetLife
        val creature = ClassicCreatureFactory.create(streetLife.creatureContext, "cat")
        val cat: Cat = creature as Cat

        // sizes and speeds
        cat.vectorScale = streetLife.vectorScale * 0.5f
        // Speeds scale with the cat's vector scale: with a street scale of 1 the cat's scale is
        // 0.5, animationXSpeed is 40 and preferredSpeed is 0.02.
        cat.animationXSpeed = 800f / 40f / cat.vectorScale
        cat.preferredSpeed = 800f * 5f / 1000f / 100 * cat.vectorScale
        cat.speed = cat.preferredSpeed
        cat.acceleration = 0.00020000001f * cat.vectorScale

        cat.randomise()

        // pick a street
        val index = streetLife.manStreetIndices[(RandomSource.Random.nextDouble() * streetLife.manStreetIndices.size).toInt()]
        val street = streetLife.streets[index] as Street

        cat.direction = 2
        val catBody = cat.catBody
        catBody.selectArmature("Profile")
        // pick a line
        val r = RandomSource.Random.nextDouble()
        // Depth is picked uniformly between the street's z2 and z1.
        cat.worldZ = street.z2 + (street.z1 - street.z2) * r.toFloat()
        DisplayUtils.getPosition(catBody.display, this.tempPoint)
        cat.width = this.tempPoint.x * cat.scale
        cat.height = this.tempPoint.y * cat.scale

        val script = CatBrowseScript(cat)
        // The browse bounds extend one cat width beyond each end of the street.
        script.left = street.x1 - cat.width
        script.right = street.x2 + cat.width

        if (spawnAtZero) {
            cat.worldX = script.left
            // pick a direction
            val direction = RandomSource.Random
            val value = direction.nextDouble()
            // A cat that starts at an end begins at the left facing direction 2, or, half the
            // time, at the right with the direction rotated.
            if (value < 0.5f) {
                cat.worldX = script.right
                cat.direction = Orientation.toRotation(cat.direction)
            }
        } else {
            // or initial position
            val r = RandomSource.Random.nextDouble()
            cat.worldX = street.x1 + (street.x2 - street.x1) * r.toFloat()
            if (RandomSource.Random.nextDouble() < 0.5) {
                cat.direction = 1
            }
        }

        // on finish
        script.onFinishCallback = object: Script.OnFinishCallback {
            override fun onEvent(script: Script) {
                // A cancelled script leaves the cat alone; otherwise the cat is detached if it is
                // still on the street, and then disposed.
                if (script.isCancelled) {
                    return
                }
                if (streetLife.isChild(cat)) {
                    streetLife.removeActor(cat)
                }
                cat.dispose()
            }
        }
        streetLife.addActor(cat)
        cat.runScript(script)
    }
}
