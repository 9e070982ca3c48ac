/*
 * Builds the same splash emitter as the animal variant, but synchronously on the constructing
 * thread and with the given renderer. Because the base size and rate stay at 1, both setters pass
 * their factor straight through as the emit or fade scale.
 */
package ocean

import app.gl.ParticleSystem
import rs.lib.mp.pixi.MpPixiRenderer
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class SpriteSplashParticles(renderer: MpPixiRenderer, sprite: LandscapeActor) : WaterParticles(sprite) {

    private var baseSize = 1f
    private var baseRate = 1f
    private var strengthScale: Float = 1f
    private var rateScale: Float = 1f


    init {
        particles = ParticleSystem(renderer)
        particles.loadShader(ParticleSystem.ShaderStage.UPDATE, "shaders/particles/update.glsl", emptySet())
        particles.loadShader(ParticleSystem.ShaderStage.RENDER, "shaders/particles/render.glsl", emptySet())

        particles.loadTexture("landscape/share/water/textures/splash.jpg", 12)
        particles.setSize(16)

        particles.setEmitScale(baseSize)
        particles.setFadeScale(baseRate)

        particles.setPixelScale(1.25f)
        particles.setLifetime(0.3f)
        particles.setDivisor(2)

    }

    /**
     * With a base rate of 1, setRateScale(3f) sets a fade scale of 3.
     */
    fun setRateScale(g: Float) {
        rateScale = g
        particles.setFadeScale(baseRate * g)
    }

    fun setStrengthScale(g: Float) {
        strengthScale = g
        particles.setEmitScale(baseSize * g)
    }
}
