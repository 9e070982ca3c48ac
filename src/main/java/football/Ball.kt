/*
 * Simulates one ball whose x, y and radius setters mirror every change onto its sprite. Each
 * update turns the frame time into seconds, applies gravity with a speed-dependent term to
 * velocityY, moves x by spin and y by velocityY, bounces off the side walls and reports the ball
 * lost below the screen. It then runs handleFootCollision against game.getFoot() and steps any
 * scale animation. spin is both the horizontal speed and, through updateRotation, the sprite's
 * turn per frame, so spin changes go through setSpin.
 */
package football

import app.util.FloatMath
import random.RandomSource
import rs.lib.mp.pixi.TextureSprite
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt

class Ball(private val game: FootballScreen
           , val view: TextureSprite) {

    /**
     * Sprite scale is radius over baseSize, e.g. radius 25 with baseSize 50 gives 0.5; equal
     * values return early.
     */
    var radius = 0f
        set(r) {
            if (field == r) return
            field = r
            val s = field / baseSize
            view.setScale(s)
        }
    var baseSize = 0f
    var x = 0f
        set(value) {
            field = value
            view.x = value
        }
    var y = 0f
        set(value) {
            field = value
            view.y = value
        }
    private var spin = 0f
    private var velocityY = 0f
    private var spinAccel = 0f
    private var acceleration = 0f
    private var rotationRad = 0f
    private var mass = 1.0f
    private var targetScale = -1f
    private var scaleRate = -1f


    private fun playKickSound(speed: Float) {
        val y = 20* FloatMath.mapRange(abs(speed), 4f, 7f, 0.1f, 0.7f)
        game.playSound("soccer_kick", y, this.x)
    }

    private fun setSpin(value: Float) {
        this.spin = value
        updateRotation()
    }


    /**
     * The target is in radius units, and -1 in targetScale means no animation; NaN falls back to
     * baseSize. At 0.02 per millisecond, a 16 ms frame moves the radius 0.32.
     */
    fun animateToScale(s: Float) {
        targetScale = if (!s.isNaN()) baseSize * s else baseSize
        scaleRate = 0.02f
    }

    fun handleFootCollision() {

        val level = game.level
        val foot = game.getFoot()

        val radSum = foot.radius + this.radius
        val dx = this.x - foot.x
        val dy = this.y - foot.y
        val distance = sqrt(dx.pow(2) + dy.pow(2))

        // The distance between the circles
        // alpha (penetration)
        val distBetweenCircles = distance - radSum
        // Resolves only overlapping circles while the ball falls; positive velocityY points toward
        // the bottom edge.
        if (distBetweenCircles < 0 && this.velocityY > 0) {

            // Add score for kicking the ball
            game.addScore()
            // Calculate the collision response
            // Collision resolution
            x = this.x - dx * distBetweenCircles / distance
            y = this.y - dy * distBetweenCircles / distance
            val dx2 = this.x - foot.x
            val dy2 = this.y - foot.y
            val distance2 = sqrt(dx2.pow(2) + dy2.pow(2))
            val cosFootImpactAngle = (dx2 / distance2)
            val ybelow0 = (if (dy2 > 0) 0f else dy2)
            val sinFootImpactAngle = -(ybelow0 / distance2)
            if (sinFootImpactAngle < 0) {
                throw Error("cosFootImpactAngle < 0")
            }
            val forceTangential = 1 * level.getKickForce()
            val footGoingDown = foot.velocity.y > -0.5
            // Speed is at least 4. Below 5 it is scaled by 1.2, by a random boost unless the foot
            // rises faster than 0.5, and by kick force, so 4 becomes 4.8 before force.
            if (velocityY < 4f) velocityY = 4f
            if (abs(velocityY) < 5f) {
                velocityY *= 1.2f
                if (footGoingDown) {
                    if (RandomSource.instance.nextFloat() < level.getBoostChance()) {
                        velocityY *= level.getBoostFactor()
                    }
                }
                velocityY *= forceTangential
            }
            if (this.y > foot.y) {
                velocityY = 8f
            }

            // Reversed to go upward, then the foot's vertical velocity is added.
            velocityY = -velocityY
            val footvelocity = foot.velocity
            velocityY += footvelocity.y
            playKickSound(velocityY)
            // Amplitude nears 2 for off-centre hits, e.g. cos 0.5 and spin factor 2 give about
            // 1.26; its sign follows the struck side.
            val spinAmp = 1 * (1 - exp(-abs(cosFootImpactAngle) * level.getSpinFactor())).toFloat() * 2f
            setSpin(if (cosFootImpactAngle < 0) -spinAmp else spinAmp)
            setSpin(spin + footvelocity.x)
            updateRotation()
        }
    }

    fun reset() {

    }

    fun update(time: Long) {

        val dt= time.toFloat() / 1000f
        // This works out to 9.8 times (1 minus 0.02 v²) when falling and (1 plus it) when rising,
        // e.g. 4.9 at v = 5 falling.
        val force = 9.8f * mass
        val wind = 0.02f * velocityY * velocityY
        acceleration = (force + (if (velocityY > 0) -wind else wind) * force) / mass
        val accelDt = spinAccel * dt
        setSpin(spin + accelDt)
        velocityY += acceleration * dt

        // Velocities are per second and become screen units at 200 times game.scale.
        val s = game.scale
        val dtSpin = spin * dt * 200f * s
        x = this.x + dtSpin
        y = this.y + velocityY * dt * 200f * s

        val bottom = game.getY() + game.getHeight()
        // The rest of the update still runs after the ball is reported lost.
        if (this.y - radius > bottom) {
            game.onBallLost(this)
        }

        val level = game.level
        if (this.x - radius < game.getX()) {
            x = game.getX() + radius
            setSpin(-spin)
            if (spin < level.getMinWallSpin()) {
                setSpin(level.getMinWallSpin())
            }
        } else if (this.x + radius > game.getX() + game.getWidth()) {
            x = game.getX() + game.getWidth() - radius
            // Spin is raised before negating, so spin 0.3 with minimum 1 leaves the wall at -1.
            if (spin < level.getMinWallSpin()) {
                setSpin(level.getMinWallSpin())
            }
            setSpin(-spin)
        }

        handleFootCollision()
        view.rotation += rotationRad
        if (targetScale != -1f) {
            val d = this.scaleRate * time
            if (targetScale > radius) {
                radius = radius + d
                if (radius >= targetScale) {
                    radius = targetScale
                    targetScale = -1f
                }
            } else {
                radius = radius - d
                if (radius <= targetScale) {
                    radius = targetScale
                    targetScale = -1f
                }
            }
        }
    }

    private fun updateRotation() {
        // Spin times 10 is degrees added per frame; spin 1 gives about 0.175 rad.
        rotationRad = ((spin * 10) * PI / 180f).toFloat()
    }

    companion object{

    }
}
