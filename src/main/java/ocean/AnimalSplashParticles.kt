/*
 * Builds a splash particle emitter for an ocean animal. The init block sizes it from the animal's
 * scale and creates and configures the ParticleSystem on the render thread. The two scale
 * properties multiply fixed base values into the emit and fade scales.
 */
package ocean

import app.gl.ParticleSystem

class AnimalSplashParticles(animal: OceanAnimal) : WaterParticles(animal) {
    private var baseSize = 1f
    private var baseRate = 1f
    /**
     * The JvmName renames the generated setter so it does not clash on the JVM with the explicit
     * setStrengthScale(Float) below.
     */
    @set:JvmName("assignStrengthScale")
    var strengthScale: Float = 1f
        set(value) {
            field = value
            particles.setEmitScale(baseSize * value)
        }
    @set:JvmName("assignRateScale")
    var rateScale: Float = 1f
        set(value) {
            field = value
            particles.setFadeScale(baseRate * value)
        }


    init {
        val renderer =  animal.oceanLife.renderer
        baseSize = 250f
        // The fade rate shrinks as the animal gets larger: a scale of 2 gives a base of 5, and a
        // rateScale of 0.5 then sets a fade scale of 2.5.
        baseRate = 10f / animal.info.scale

        renderer.runOnRenderThread {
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
    }

    fun setRateScale(g: Float) {
        rateScale = g
        particles.setFadeScale(baseRate * g)
    }

    fun setStrengthScale(f: Float) {
        strengthScale = f
        particles.setEmitScale(baseSize * f)
    }
}
