package animals

import creature.CreatureActor
import creature.WalkingCreatureActor
import rs.lib.mp.gl.actor.Actor2dScript
import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * A village chicken's day: it stays hidden in the coop (the village's nav node [HOME_NODE]) until
 * sent out, walks out into the yard after the given delay and wanders between the yard's nodes,
 * until it is sent home, walks back and hides again.
 */
class ScriptChicken(private val chicken: WalkingCreatureActor) : Actor2dScript(chicken) {
    private var state = HOME
    private var waitMs = 0L
    private var targetX = 0f
    private var targetZ = 0f

    /** Out, on the way out or about to go: everything but home or on the way there. */
    fun isOutside(): Boolean = state != HOME && state != GOING_HOME

    fun isAtHome(): Boolean = state == HOME

    /** Leaves the coop after [delayMs]. */
    fun goOut(delayMs: Int) {
        if (state == HOME) {
            placeAt(HOME_NODE)
        }
        state = WAITING
        waitMs = delayMs.toLong()
    }

    fun goHome() {
        if (state == HOME) return
        state = GOING_HOME
        setTarget(HOME_NODE)
    }

    override fun doStart() {
        placeAt(HOME_NODE)
        chicken.setVisible(false)
    }

    override fun doTick(t: Long) {
        when (state) {
            WAITING -> {
                waitMs -= t
                if (waitMs <= 0) {
                    chicken.setVisible(true)
                    state = OUTSIDE
                    setTarget(YARD_NODES[Random.nextInt(YARD_NODES.size)])
                }
            }
            OUTSIDE, GOING_HOME -> {
                if (walk(t)) {
                    if (state == GOING_HOME) {
                        state = HOME
                        chicken.setVisible(false)
                    } else {
                        setTarget(YARD_NODES[Random.nextInt(YARD_NODES.size)])
                    }
                }
            }
        }
    }

    /** Steps toward the target; true once there. */
    private fun walk(t: Long): Boolean {
        val dx = targetX - chicken.worldX
        val dz = targetZ - chicken.worldZ
        val distance = sqrt(dx * dx + dz * dz)
        val step = SPEED * t / 1000f
        if (distance <= step) {
            chicken.worldX = targetX
            chicken.worldZ = targetZ
            return true
        }
        chicken.worldX += dx / distance * step
        chicken.worldZ += dz / distance * step
        if (dx != 0f) {
            val scale = abs(chicken.getScaleX())
            chicken.setScaleX(if (dx < 0) -scale else scale)
        }
        return false
    }

    private fun setTarget(node: Int) {
        val position = checkNotNull(chicken.landscapeView.landscape.animationNavigation).getNode(node).position
        targetX = position.x
        targetZ = position.y
    }

    private fun placeAt(node: Int) {
        setTarget(node)
        chicken.worldX = targetX
        chicken.worldY = 0f
        chicken.worldZ = targetZ
    }

    companion object {
        private const val HOME = 0
        private const val WAITING = 1
        private const val OUTSIDE = 2
        private const val GOING_HOME = 3

        /** The coop: the village graph's dead end beside the house. */
        private const val HOME_NODE = 18
        private val YARD_NODES = intArrayOf(2, 3, 20, 25, 26)

        /** World units a second. */
        private const val SPEED = 30f
    }
}

/** Readies a creature built off stage: its hit rect follows its body's size and scale. */
internal fun CreatureActor.setup() = updateHitRect()
