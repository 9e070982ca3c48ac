/*
 * Spawns translucent ghost actors and a single death actor onto a fixed set of landscape points,
 * and each point holds at most one actor at a time. pointsTaken runs parallel to vectorPoints and
 * records which actor stands on each point. Spawning takes a random vacant point, and every finish
 * or dispose path releases it. Ghosts are capped at four and dispose themselves through
 * onGhostFinish, while the death actor exists only while the day satisfies isNotableDate(1) and is
 * respawned after each finish. doStart must run after vectorPoints is assigned, and day or
 * location changes re-evaluate both the spawn delay and the death actor.
 */
package yo.lib.gl.town.street

import app.common.FloatRange
import app.common.Log2
import app.random.RandomUtil
import random.RandomSource
import observable.LandscapeContextDelta
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import yo.lib.gl.effects.halloween.Ghost
import yo.lib.gl.stage.landscape.LandscapePoint

class GhostsController(streetLife: StreetLife) : AbstractStreetSpawnController(streetLife) {

    private var ghostCount = 0
    /**
     * Holds at most one death actor and is null while none is on the street, which spawnDeath
     * requires.
     */
    private var death: Ghost? = null
    /**
     * Index-parallel to vectorPoints: slot i holds the actor standing on vectorPoints[i], or null
     * when that point is vacant.
     */
    private lateinit var pointsTaken: Array<Ghost?>
    lateinit var vectorPoints: Array<LandscapePoint>
    companion object {

        // Fixed one-second spawn delay, used while the day satisfies isNotableDate(1).
        private val HALLOWEEN_DELAY_RANGE = FloatRange(1000f, 1000f)

        // Spawn delay between 60,000 and 240,000 ms.
        private val REGULAR_DELAY_RANGE = FloatRange(20 * 3 * 1000f, 20 * 12 * 1000f)
        // doCanSpawn returns this constant directly.
        private const val GHOSTS_ENABLED = false
        /**
         * Visual target volume along Z axis.
         */
        private const val IDENTITY_VOLUME_Z = 805
    }

    override fun doStart() {
        // Sized from vectorPoints here, so vectorPoints must be assigned before start, because
        // placing the death actor just below already indexes into it.
        pointsTaken = arrayOfNulls(vectorPoints.size)
        updateDelayRange()
        updateDeathLife()
    }

    override fun doDispose() {
        if (death != null) disposeDeath()
    }

    private fun disposeDeath() {
        val death = death ?: return
        releasePoint(death)
        if (death.parent != null) streetLife.container.removeChild(death)
        death.onFinish.remove(onDeathFinish)
        death.dispose()
        this.death = null
    }

    private fun randomiseVacantPointIndex(): Int {
        val n = vectorPoints.size
        val start = RandomUtil.randomIndex(vectorPoints)
        var i = start
        // Walk every point once, starting at a random one and wrapping around
        var count = 0
        while (count < n) {
            if (pointsTaken[i] == null) return i
            i++
            if (i == n) i = 0
            count++
        }
        // After n steps i is back at start, and -1 signals that every point is taken, which makes
        // takeRandomPoint return null.
        if (pointsTaken[i] != null) return -1
        return i
    }

    private fun releasePoint(ghost: Ghost?) {
        val n = pointsTaken.size
        for (i in 0 until n) {
            // Matches by equality and clears only the first matching slot, so an actor that holds
            // no slot leaves the array unchanged.
            if (ghost == pointsTaken[i]) {
                pointsTaken[i] = null
                return
            }
        }
    }

    override fun doProvidePopulateCount() = 1

    override fun doCanSpawn(): Boolean {
        streetLife.context
        return GHOSTS_ENABLED
    }

    override fun doSpawn(force: Boolean) {
        // Caps live ghosts at four, and onGhostFinish lowers the count when one ends.
        if (ghostCount < 4) spawnGhost()
    }

    private fun spawnDeath() {
        // The previous death actor must be disposed first, as onDeathFinish and updateDeathLife do
        // before calling this.
        if (this.death != null) throw IllegalStateException("death is not null")
        val death = streetLife.actorsSpriteTree.requireDob("DeathSymbol")
        val ghost = Ghost(streetLife.view, death, "death")
        ghost.isZOrderUpdateEnabled = true
        // For example, with vectorScale 2 the volume is 805 * 2 = 1610.
        ghost.identityVolumeZ = IDENTITY_VOLUME_Z * streetLife.vectorScale
        streetLife.container.addChild(ghost)
        ghost.onFinish.add(onDeathFinish)
        val vectorScale = streetLife.vectorScale
        val view = streetLife.view
        val projector = view.projector

        // Throws when every point is taken, so a full pointsTaken array makes this spawn fail
        // rather than skip.
        val point = checkNotNull(takeRandomPoint(ghost))
        ghost.worldX = point.x * vectorScale
        // A point whose y is NaN is placed at worldY 0.
        ghost.worldY = if (point.y.isNaN()) 0f else point.y * vectorScale
        ghost.worldZ = projector.computeDepth(point.z * vectorScale)
        // Picks direction 1 or 2 with equal odds.
        if (RandomSource.nextFloat() < 0.5) ghost.direction = 1 else ghost.direction = 2
        // Lifetime in seconds starts at 10 and grows with the random value; for example, 0.4 gives
        // 10 + 6 = 16 s, stored as 16000 ms.
        val life = 10 + RandomSource.nextFloat() * 15
        ghost.lifeDelayMs = life * 1000L
        // Drawn at double scale while the context reports night.
        ghost.setScale(if (streetLife.context.isNight) 2f else 1f)
        ghost.start()
        this.death = ghost
    }

    private fun spawnGhost() {
        Log2.info("spawnGhost()")
        // Raised here and lowered only in onGhostFinish.
        ghostCount++
        val stage = streetLife.view
        val vectorScale = streetLife.vectorScale
        val skeletonSprite = streetLife.actorsSpriteTree.requireDob(if (RandomSource.nextFloat() < 0.5) "Ghost2Symbol" else "Ghost1Symbol")
        val ghost = Ghost(stage, skeletonSprite, "ghost")
        // Unlike the death actor, ghosts are not respawned on finish, and their point is freed in
        // onGhostFinish.
        ghost.autodispose = true
        ghost.setBodyAlpha(0.1f)
        ghost.applyLightToFace = false
        ghost.applyLightToBody = false
        ghost.isZOrderUpdateEnabled = true
        ghost.identityVolumeZ = IDENTITY_VOLUME_Z * streetLife.vectorScale
        ghost.lifeDelayMs = 15 * 1000f

        val point = checkNotNull(takeRandomPoint(ghost))
        ghost.worldX = point.x * vectorScale
        ghost.worldY = if (point.y.isNaN()) 0f else point.y * vectorScale
        ghost.worldZ = checkNotNull(ghost.projector).computeDepth(point.z * vectorScale)
        streetLife.container.addChild(ghost)
        ghost.onFinish.add(onGhostFinish)
        ghost.start()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Reacts only to day or location changes, and both updates below read the current day.
        if (delta.dayChanged || delta.locationChanged) {
            updateDelayRange()
            updateDeathLife()
        }
    }

    private fun takePoint(index: Int, ghost: Ghost?) {
        if (pointsTaken[index] != null) {
            // A double take is logged but still overwrites the slot, so the earlier occupant loses
            // its record.
            Log2.logSevere("GhostsController.takePoint(), point already taken, index=$index, ghost=$ghost")
        }
        pointsTaken[index] = ghost
    }

    private fun takeRandomPoint(ghost: Ghost?): LandscapePoint? {
        val index = randomiseVacantPointIndex()
        if (index == -1) return null
        val result = vectorPoints[index]
        takePoint(index, ghost)
        return result
    }

    private val onGhostFinish = object : rs.lib.mp.event.EventListener<ActorEvent> {
        override fun onEvent(event: ActorEvent?) {
            // Detaches this listener, disposes the ghost, then frees its point and lowers the live
            // count.
            var ghost = (event as ActorEvent).actor as Ghost
            ghost.onFinish.remove(this)
            ghost.dispose()
            releasePoint(ghost)
            ghostCount--
        }
    }

    private fun updateDeathLife() {
        // Keeps the death actor present exactly while the day satisfies isNotableDate(1), and the
        // early return covers both states that already match.
        val hasDeath = streetLife.context.day.isNotableDate(1)
        if (hasDeath == (death != null)) return
        if (hasDeath) {
            spawnDeath()
        } else {
            disposeDeath()
        }
    }

    private val onDeathFinish = object : rs.lib.mp.event.EventListener<ActorEvent> {
        override fun onEvent(event: ActorEvent?) {
            // disposeDeath clears death before updateDeathLife runs, so spawnDeath's null check
            // passes when the day still qualifies, giving an immediate respawn at a new random
            // point.
            releasePoint(death)
            disposeDeath()
            updateDeathLife()
        }
    }

    private fun updateDelayRange() {
        // Starts from the regular range and switches to the one-second range when the day
        // satisfies isNotableDate(1).
        delayRange = REGULAR_DELAY_RANGE
        if (streetLife.context.day.isNotableDate(1)) {
            delayRange = HALLOWEEN_DELAY_RANGE
        }
    }
}
