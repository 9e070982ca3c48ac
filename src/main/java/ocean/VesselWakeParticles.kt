/*
 * Creates a wake emitter for a sea-life vessel on the calling thread, using the vessel's
 * ocean-life renderer, and enables it at once. The strength factor scales the emit scale from a
 * base of 100, and getStrengthScale returns the last factor set.
 */
package ocean

import app.gl.ParticleSystem
import app.landscape.ocean.BaseSeaLife

class VesselWakeParticles(private val vessel: BaseSeaLife) : WaterParticles(vessel) {

    private var baseSize = 1f
    private var baseRate = 1f
    private var strengthScale: Float = 1f


    init {
        val renderer = vessel.oceanLife.renderer
        baseSize = 100f
        baseRate = 1f
        particles = ParticleSystem(renderer)
        particles.loadShader(ParticleSystem.ShaderStage.UPDATE, "shaders/particles/update.glsl", emptySet())
        particles.loadShader(ParticleSystem.ShaderStage.RENDER, "shaders/particles/render.glsl", emptySet())

        particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
        particles.setSize(16)

        particles.setEmitScale(baseSize)
        particles.setFadeScale(baseRate)

        particles.setPixelScale(1.2f)
        particles.setDivisor(2)
        particles.enable()
    }

    /**
     * For example, a factor of 0.5 gives an emit scale of 50.
     */
    fun setStrengthScale(g: Float) {
        strengthScale = g
        particles.setEmitScale(baseSize * g)
    }

    fun getStrengthScale(): Float {
        return strengthScale
    }
}
