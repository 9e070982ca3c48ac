/*
 * Spawns bursts of gift sprites from Moroz's position and drives their animation. launchGifts
 * reuses or creates a container placed right after Moroz in its parent. It picks the count, kind
 * mix and intensity at random, builds each particle through the box, star or stripe factory, sets
 * its launch speeds and starts it. Started particles join the particles list and leave it when
 * they stop, while tick advances them; each particle reads scale and groundAcceleration during its
 * own tick. dispose and dropParticleContainer forget the container, so the next launch builds a
 * new one.
 */
package yo.lib.gl.town.man.moroz

import java.util.ArrayList

import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.pow

import random.RandomSource

import app.random.RandomUtil

import rs.lib.mp.gl.actor.Dob
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PointF2

import yo.lib.gl.stage.landscape.ParticleManager

class GiftParticleHost(private val moroz: Moroz) {
    private var particleContainer: DisplayContainer? = null
    @JvmField
    var particleManager: ParticleManager? = null
    var scale = 1f
    /**
     * 0.02² = 0.0004 units per ms², multiplied by scale inside GiftParticle.tick.
     */
    var groundAcceleration = 0.02f.pow(2)
    /**
     * Holds only running particles; entries are removed by the particles themselves during tick.
     */
    private val particles = ArrayList<GiftParticle>()

    private val tempPoint = PointF2()

    private fun randomiseGiftBox(): GiftParticle {
        val animatable = moroz.streetLife.actorsSpriteTree.requireDob("GiftBox") as DisplayContainer
        val ribbon = animatable.getChildByName("ribbon")
        val body = animatable.getChildByName("body")
        val colors = GIFT_BOX_COLORS
        val r = RandomSource
        // colours are stored as body/ribbon pairs
        val n = floor(r.nextFloat() * colors.size / 2f).toInt() * 2
        body.setColor(colors[n])
        ribbon.setColor(colors[n+1])
        // Boxes get 0.4 to 0.8 of Moroz's scale, stars 0.3 to 0.7 and stripes 0.3 to 0.5.
        val particleScale = ((r.nextFloat() * 0.4 + 0.4) * moroz.scale).toFloat()
        animatable.scaleX = particleScale
        animatable.scaleY = particleScale
        val particle = GiftParticle(this, animatable)
        particle.box = true
        particle.elasticity = (0.4 + r.nextFloat() * 0.0).toFloat()
        return particle
    }

    private fun randomiseGiftStar(): GiftParticle {
        val animatable = moroz.streetLife.actorsSpriteTree.requireDob("GiftStar") as DisplayContainer
        animatable.setColor(STAR_YELLOW)
        val r = RandomSource
        val particleScale = ((r.nextFloat() * 0.4 + 0.3) * moroz.scale).toFloat()
        animatable.scaleX = particleScale
        animatable.scaleY = particleScale
        val particle = GiftParticle(this, animatable)
        particle.box = false
        particle.elasticity = (0.4 + r.nextFloat() * 0.1).toFloat()
        return particle
    }

    private fun randomiseGiftStripe(): GiftParticle {
        val animatable = moroz.streetLife.actorsSpriteTree.requireDob("GiftStripe") as DisplayContainer
        val colors = GIFT_BOX_COLORS
        val color = RandomUtil.randomElement(colors)
        animatable.setColor(color)
        val r = RandomSource
        val particleScale = ((r.nextFloat() * 0.2 + 0.3) * moroz.scale).toFloat()
        animatable.scaleX = particleScale
        animatable.scaleY = particleScale
        val particle = GiftParticle(this, animatable)
        particle.stripe = true
        particle.elasticity = 0.2f
        particle.stripeRotationSpeed = 0f
        return particle
    }

    fun dispose() {
        if (particleContainer != null) {
            particleContainer = null
        }
    }

    /**
     * throw objects from Moroz hands
     */
    fun launchGifts() {
        var c = particleContainer
        // A new container is built when there is none or when it was detached from its parent.
        if (c?.parent == null) {
            val ct = moroz.requireParent()
            val landscapeChildIndex = ct.children.indexOf(moroz)
            c = DisplayContainer()
            particleContainer = c
            c.name = "particleContainer"
            // pseudoZ sits halfway to the next sibling, so Moroz at z 10 and a sibling at z 20
            // give 15. With no sibling, or one whose z is NaN, it falls back to worldZ + 1.
            var pseudoZ = moroz.worldZ + 1
            if (landscapeChildIndex < ct.children.size - 1) {
                val dob = ct.getChildAt(landscapeChildIndex + 1)
                val nz = Dob.getDobZ(dob)
                if (!nz.isNaN()) {
                    pseudoZ = moroz.worldZ + (nz - moroz.worldZ) / 2
                }
            }
            c.pseudoZ = pseudoZ
            ct.addChildAt(c, landscapeChildIndex + 1)
        }
        tempPoint.x = 0f
        tempPoint.y = 0f
        // Maps Moroz's local origin into container coordinates, reusing tempPoint as both input
        // and output.
        val p = c.globalToLocal(moroz.localToGlobal(tempPoint), tempPoint)
        // Normalised so that a vectorScale of 0.35 at Moroz scale 1 yields 1.
        scale = moroz.scale * moroz.vectorScale / 0.35f
        var count = 20
        val randomCount = RandomUtil.randomInt(8, 20)
        val r = RandomSource
        val n: Int =
            if (r.nextFloat() < 0.1) STARS
            else RANDOM
        // By default intensity is 0.8 to 1.2 and the count comes from RandomUtil.randomInt(8, 20).
        // A 10% draw gives intensity 1.5 with 20 particles, and then a further 5% draw (about 4.5%
        // overall) gives 2.5 with 28.
        var intensity = (r.nextFloat() * 0.4 + 0.8).toFloat()
        if (r.nextFloat() < 0.1) {
            intensity = 1.5f
        } else if (r.nextFloat() < 0.05) {
            intensity = 2.5f
            count = 28
        } else {
            count = randomCount
        }
        var particle: GiftParticle? = null
        for (i in 0 until count) {
            val x = r.nextFloat()
            var speedBoost = 0f
            when (n) {
                RANDOM -> {
                    when {
                        // In RANDOM mode about 30% of particles are boxes, which get an extra 20
                        // in horizontal speed, 60% are stripes and 10% are stars.
                        x < 0.3 -> {
                            particle = randomiseGiftBox()
                            speedBoost = 20f
                        }
                        x < 0.9 -> particle = randomiseGiftStripe()
                        else -> particle = randomiseGiftStar()
                    }
                }
                STARS -> particle = randomiseGiftStar()
            }
            checkNotNull(particle)
            particle.x = p.x
            particle.y = p.y
            // For example boost 20, nextFloat 0.5, intensity 1 and scale 1 give (20 + 25) / 1000 =
            // 0.045 per ms, with the direction chosen at random below.
            particle.xSpeed = (speedBoost + r.nextFloat() * 50 * intensity) / 1000 * scale
            if (r.nextFloat() < 0.5f) {
                particle.xSpeed = -particle.xSpeed
            }
            // Negative means upward, at 0.15 to 0.35 per ms for intensity 1 and scale 1.
            particle.ySpeed = -(150 + r.nextFloat() * 200 * intensity) / 1000 * scale
            // Each particle lands up to 10 * scale below the launch point, which spreads the
            // landings.
            particle.yGround = p.y + r.nextFloat() * 10 * scale
            particle.rotation = (r.nextFloat() * 2 * PI).toFloat()
            c.addChild(particle.mc)
            particleManager?.add(particle.mc)
            particle.start()
        }
    }

    fun particleStarted(p: GiftParticle) {
        particles.add(p)
    }

    /**
     * Reached from GiftParticle.stop while tick is iterating over the list.
     */
    fun particleStopped(p: GiftParticle) {
        val i = particles.indexOf(p)
        particles.removeAt(i)
    }

    fun tick(ms: Long) {
        var n = particles.size
        var i = 0
        // A stopping particle removes itself and shifts the later entries left, so the index steps
        // back and the count drops; this visits the next particle without skipping it.
        while (i < n) {
            val p = particles[i]
            p.tick(ms)
            if (!p.running) {
                i--
                n--
            }
            i++
        }
    }

    fun dropParticleContainer() {
        particleContainer = null
    }


    companion object {
        private const val RANDOM = 1
        private const val STARS = 2
        private const val STAR_YELLOW = 0xFFE868

        private val GIFT_BOX_COLORS = intArrayOf(
            0x11C4FF, 0x84E1FF, 0xFF7BB9, 0xFFCCC7, 0x73DC4A, 0x9AEF79,
            0xFFA500, 0xFFCA68, 0xFEE558, 0xFFF5C0, 0xFFFFFF, 0xDC6262
        )


    }
}
