/*
 * Fills a polygon outline with a flock of sheep, except in winter, when attach returns early and
 * nothing is built. doStart builds the Projection2 that the flock and every sheep share. doAttach
 * reads actorProjector, which only doStart sets, so doStart must have run first. doAttach then
 * picks one of two outlines, sets a factory that builds each sheep from the "SheepShape" sprite,
 * and populates the flock with a random count from RandomUtil.randomInt(15, 25).
 */
package app.landscape.buildings2

import app.gl.Projection2
import app.polygon.Polygon
import rs.lib.mp.pixi.TextureSprite
import app.random.RandomUtil
import yo.lib.gl.effects.sheep.Sheep
import yo.lib.gl.effects.sheep.SheepArea
import yo.lib.gl.effects.sheep.SheepFlock
import yo.lib.mp.gl.landscape.core.LandscapePart

class SheepPart : LandscapePart("sheep") {
    private lateinit var flock: SheepFlock
    private lateinit var actorProjector: Projection2
    /**
     * Stays false in winter, so doDetach never disposes a flock that was not created.
     */
    private var attached = false

    override fun doAttach() {
        val isWinter = context.day.seasonId == "winter"
        if (isWinter) return
        attached = true

        var points = outlineSpawn
        // About one attach in five uses the three-point alternative outline.
        if (Math.random() < 0.2) points = outlineAlt
        val spawnOutline = Polygon(points)
        val area = SheepArea()
        area.outline = spawnOutline

        flock = SheepFlock(landscape, container, area)
        flock.actorFactory = SheepActorFactory()
        flock.projector = actorProjector
        flock.vectorScale = vectorScale
        val n = RandomUtil.randomInt(15, 25)
        flock.populate(n)
    }

    override fun doDetach() {
        if (attached) flock.dispose()
    }

    override fun doStart() {
        val vectorScale = vectorScale
        actorProjector = Projection2()
        actorProjector.setFrustum(868 * vectorScale, 600 * vectorScale, 910 * vectorScale, 400 * vectorScale)
        actorProjector.setDepth(400 * vectorScale)
        actorProjector.setProjectionEnabled(false)
    }

    /**
     * An inner class, so each sheep reuses the part's flock, view and projector.
     */
    private inner class SheepActorFactory : SheepFlock.ActorFactory {
        override fun create(): Sheep {
            // The cast throws if the "SheepShape" build returns null or not a TextureSprite.
            val dob = buildDobForKeyOrNull("SheepShape") as TextureSprite
            dob.setSizeMode(2)
            val sheep = Sheep(flock, view, dob)
            sheep.setScale(1f)
            sheep.projector = actorProjector
            return sheep
        }
    }

    companion object {
        /**
         * Flat x, y pairs: five vertices here and three in outlineAlt.
         */
        private val outlineSpawn = doubleArrayOf(
            619.2, 910.2,
            570.5, 934.65,
            438.7, 915.2,
            552.7, 884.7,
            609.7, 875.2)

        private val outlineAlt = doubleArrayOf(
            632.0, 859.5,
            436.9, 908.25,
            313.75, 872.0)
    }
}
