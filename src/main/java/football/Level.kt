package football

import kotlin.math.max
import kotlin.math.min

/**
 * The game's difficulty level: it rises by one every 10 points and goes back to 1 when a game is
 * lost. Each level makes the ball smaller, the kicks harder and the spin stronger.
 */
class Level {
    var level = 1

    /** The ball's radius as a factor of its base size, from 1 at level 1 down to 0.5. */
    val ballScale: Float
        get() = max(0.5f, 1f - 0.05f * (level - 1))

    /** The kick's force factor on the ball's upward speed. */
    fun getKickForce(): Float = 1f + 0.05f * (level - 1)

    /** The chance that a kick with the foot going down gets the boost. */
    fun getBoostChance(): Float = min(0.5f, 0.1f * level)

    /** The boost's factor on the ball's speed. */
    fun getBoostFactor(): Float = 1.5f

    /** How fast the spin grows with the side of the foot that was hit. */
    fun getSpinFactor(): Float = 1f + 0.1f * (level - 1)

    /** The least spin (sideways speed) the ball keeps after bouncing off a wall. */
    fun getMinWallSpin(): Float = 0.3f + 0.05f * (level - 1)
}
