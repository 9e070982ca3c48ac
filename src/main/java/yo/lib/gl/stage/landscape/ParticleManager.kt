/*
 * Keeps a bounded set of particle display objects on a landscape and fades out the oldest. add
 * records a particle and registers and tints its parent container; past maxParticleCount the
 * oldest particle moves to a dissolving list. A ticker listener runs only while that list is
 * non-empty: it fades those particles, detaches them and drops emptied particle containers.
 * Context changes re-tint every registered container, and dispose unsubscribes both listeners
 * before clearing particles.
 */
package yo.lib.gl.stage.landscape

import color.ColorTransformUtil
import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import app.common.Log2
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * Manages all kinds of particles that can be placed on a landscape
 */
class ParticleManager(private val landscapeView: LandscapeView) {
    /**
     * Re-tints only when the delta covers everything or the light; other deltas are ignored.
     */
    private val onLandscapeContextChange = EventListener<DeltaEvent> { event ->
        val delta = (event as DeltaEvent).delta as LandscapeContextDelta
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    var alphaSpeed = 0.001f
    private var isTicking = false
    var maxParticleCount = 50
    private val colorTransform = ColorTransformUtil.createColorTransform()
    private val containers = ArrayList<DisplayContainer>()
    private val particles = ArrayList<DisplayObject>()
    private val dissolvingParticles = ArrayList<DisplayObject>()
    /**
     * Fades each dissolving particle by alphaSpeed times the ticker delay: with alphaSpeed 0.001
     * and delayTime 16, alpha falls 0.016 per tick, so a particle at alpha 1 reaches 0 after about
     * 63 ticks.
     */
    private val tick = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val dt = landscapeView.context.ticker.delayTime
            var i = 0
            var len = dissolvingParticles.size
            while (i < len) {
                val d = dissolvingParticles.get(i)
                var alpha = d.alpha
                alpha -= alphaSpeed * dt
                if (alpha <= 0f) {
                    alpha = 0f
                    dissolvingParticles.removeAt(i)
                    var parent = d.parent
                    if (parent != null) {
                        parent.removeChild(d)
                        // A container is torn down only when its last child is gone and it carries
                        // the particle container name, so other parents stay in the scene.
                        if (parent!!.children.size == 0 && parent!!.name === PARTICLE_CONTAINER_NAME) {
                            val idx = containers.indexOf(parent)
                            if (idx == -1) {
                                Log2.log("container not found")
                            }
                            checkNotNull(parent!!.parent).removeChild(parent!!)
                            containers.removeAt(idx)
                        }
                    }
                    // Removal shifted the next particle into slot i, so the index and length step
                    // back to visit that slot again.
                    i--
                    len--
                }
                d.alpha = alpha
                i++
            }
            if (dissolvingParticles.size == 0) {
                landscapeView.context.ticker.onTick.removeListener(this)
                isTicking = false
            }
        }
    }

    init {
        landscapeView.context.onChange.addListener(onLandscapeContextChange)
    }

    private fun updateContainerLight(container: DisplayObject) {
        // Tint depth is scaled by projector zoom, e.g. pseudoZ 200 at zoom 2 is looked up as 100;
        // the one colorTransform object is filled and assigned for each container.
        val pseudoZ = container.pseudoZ / landscapeView.projector.zoom
        landscapeView.context.fillColorTransform(colorTransform, pseudoZ)
        container.colorTransform = colorTransform
    }

    private fun updateLight() {
        var i = 0
        val n = containers.size
        while (i < n) {
            updateContainerLight(containers.get(i))
            i++
        }
    }

    fun add(dob: DisplayObject) {
        particles.add(dob)
        // The particle must already have a parent, or checkNotNull throws; each distinct parent is
        // registered and tinted once.
        var parent = checkNotNull(dob.parent)
        val idx = containers.indexOf(parent)
        if (idx == -1) {
            containers.add(parent)
            updateContainerLight(parent)
        }
        // With maxParticleCount 50, the 51st add moves particle index 0 to the dissolving list and
        // subscribes the ticker if it is idle.
        if (particles.size > maxParticleCount) {
            val p = particles.removeAt(0)
            dissolvingParticles.add(p)
            if (!isTicking) {
                this.landscapeView.context.ticker.onTick.addListener(tick)
                isTicking = true
            }
        }
    }

    /**
     * Detaches every active and dissolving particle and empties both lists; the containers list
     * and ticker subscription are left alone, and a still-subscribed tick unsubscribes itself on
     * finding the list empty.
     */
    fun clean() {
        var i = 0
        val n = particles.size
        while (i < n) {
            val d = particles.get(i)
            val parent = d.parent
            if (parent != null) {
                parent.removeChild(d)
                Log2.log("particle, removed, p=" + d.name)
            } else {
                Log2.log("particle, no parent, p=" + d.name)
            }
            i++
        }
        particles.clear()
        i = 0
        val dissolvingCount = dissolvingParticles.size
        while (i < dissolvingCount) {
            val d = dissolvingParticles.get(i)
            val parent = d.parent
            parent?.removeChild(d)
            i++
        }
        dissolvingParticles.clear()
    }

    fun dispose() {
        landscapeView.context.onChange.removeListener(onLandscapeContextChange)
        if (isTicking) {
            this.landscapeView.context.ticker.onTick.removeListener(tick)
            isTicking = false
        }
        clean()
    }

    companion object {
        const val PARTICLE_CONTAINER_NAME = "particleContainer"
    }
}
