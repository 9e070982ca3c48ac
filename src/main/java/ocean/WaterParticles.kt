/*
 * Base renderable for water particle effects. Subclasses create and configure the particles field,
 * and this class steps and draws it each frame. time is supplied from outside through setTime.
 * Each render passes the change since the previous frame to the update, along with the actor's
 * color transform adjusted for its world depth. Removal from the stage disposes the system.
 */
package ocean

import app.common.App
import app.gl.GlFunctions
import app.gl.ParticleSystem
import rs.lib.mp.pixi.GlRenderable
import yo.lib.mp.gl.landscape.actor.LandscapeActor

abstract class WaterParticles(private val actor: LandscapeActor) : GlRenderable() {

    lateinit var particles: ParticleSystem
    override fun doInit() {

    }
    @set:JvmName("assignTime")
    var time = 0.0f

    private val startTime = App.now()
    private var lastTime = 0.0f

    override fun doRender(transform: FloatArray) {
        val dt = time - lastTime
        lastTime = time

        // The step is zero while the system reports that it is not rendered, yet lastTime still
        // advances, so later frames do not make up the skipped time.
        val depthEnabled = if (!particles.isRendered()) 0f else dt

        val gl = GlFunctions
        // Blend and depth-test states are recorded so that only the ones that were on get restored
        // before drawing; face culling stays disabled.
        val blend = gl.glIsEnabled(gl.GL_BLEND)
        val depth = gl.glIsEnabled(gl.GL_DEPTH_TEST)
        gl.glDisable(gl.GL_CULL_FACE)
        gl.glDisable(gl.GL_DEPTH_TEST)
        gl.glDisable(gl.GL_BLEND)

        particles.update(time, depthEnabled)
        particles.transform = transform
        particles.colorMatrix = this.actor.content.requestColorTransform()
        this.actor.context.applyDistanceColorTransform(
            particles.colorMatrix,
            this.actor.worldZ,
        )

        // re-enable
        if (blend) gl.glEnable(gl.GL_BLEND)
        if (depth) gl.glEnable(gl.GL_DEPTH_TEST)

        particles.render()
    }

    override fun doStageRemoved() {
        particles.dispose()
        super.doStageRemoved()
    }

    fun setTime(value: Float) {
        time = value
    }

    fun isActive(): Boolean {
        return particles.isEnabled()
    }

    val isActive: Boolean
        @JvmName("isActiveValue") get() = isActive()

    fun start() {
        particles.enable()
    }
}
