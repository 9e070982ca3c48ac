/*
 * Runs one yacht that drifts across a sea channel at a speed set by the wind. doAttachDob builds
 * the sprite, wraps it in a Boat inside channel `index` of the parent Sea, and hooks the ticker.
 * launch then picks a depth and start edge and runs a BoundedMoveScript that the ticker advances.
 * When the script completes without being cancelled, the parent FaunaSpawner is asked to replace
 * this yacht. Wind changes update the speed, and light changes update the distance colouring.
 */
package seaside

import observable.LandscapeContextDelta
import app.random.RandomUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.BoundedMoveScript
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.script.Script
import yo.lib.mp.gl.landscape.core.LandscapePart

class YachtPart(private val index: Int) : LandscapePart() {
    companion object {
        val scale = 4f
    }

    lateinit var boat:Boat
        private set
    private var script: BoundedMoveScript? = null
    private val tickListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val dt = context.ticker.delayTime
            // The listener is added in doAttachDob but script is set only in launch, so launch
            // must follow before the first tick.
            script!!.tick(dt)
        }

    }

    private val scriptListener = object : Script.OnFinishCallback {
        override fun onEvent(script: Script) {
            // A script cancelled by doDetach does not trigger a replacement.
            if (this@YachtPart.script!!.isCancelled) return
            (parent as FaunaSpawner).replaceAnimal(this@YachtPart)
        }
    }

    private fun updateSpeed() {
        val vs = vectorScale
        // Velocity follows the spawner's windForce, so its sign sets the direction of travel and
        // thereby the start edge chosen in launch.
        this.boat!!.vx = (this.parent as FaunaSpawner).windForce * vs
    }

    private fun update() {
        updateSpeed()
        updateLight()
    }

    private fun updateLight() {
        setDistanceColorTransform(requireDob(), this.boat!!.worldZ, "snow")
    }

    fun launch(randomX:Boolean = false) {
        val vs = vectorScale
        val config = Sea.channelConfigs[this.index]
        this.boat!!.worldZ = RandomUtil.randomBetween(config.minZ, config.maxZ)
        this.boat!!.reflectZ()
        updateSpeed()
        updateLight()
        // Unlike the motor vessel, the yacht starts exactly on the bound with no half-width
        // offset.
        val x = if(randomX){
            RandomUtil.randomBetween(config.minX, config.maxX)
        } else if(this.boat!!.vx > 0){
            config.minX
        } else {
            config.maxX
        }
        this.boat!!.screenX = x * vs
        this.boat!!.worldY = Sea.boatY * vs
        val script = BoundedMoveScript(this.boat!!)
        this.script = script
        script.startX = config.minX * vs
        script.endX = config.maxX * vs
        script.onFinishCallback = this.scriptListener
        script.isPlay = this.isPlay
        script.start()
    }

    override fun doAttachDob() {
        val parent = this.requireParent() as FaunaSpawner
        val channel = parent.sea.channels[this.index]
        // Unlike the motor vessel, a missing display object throws here because the cast is to a
        // non-null TextureSprite.
        val dob = this.buildDobForKeyOrNull("Yaht") as TextureSprite
        this.boat = Boat(dob)
        channel.addChild(this.boat)

        val vs = this.vectorScale
        // With scale 4, this comes to 2 times vectorScale.
        this.boat.setScale(scale * vs / 2)

        this.boat.projector = parent.sea.waterModel

        this.createdDob = this.boat
        this.dob = this.boat

        // Paired with the removal in doDetach; this ticker hook belongs to the display-object
        // stage rather than doAttach.
        context.ticker.onTick.add(tickListener)
    }

    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
        script?.cancel()
        script = null
    }

    /**
     * A wind change also refreshes the light, while a light-only change leaves the speed
     * untouched.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if(delta.all || delta.wind) {
            update()
        }
        else if(delta.light) {
            updateLight()
        }
    }


    override fun doPlay(value: Boolean) {
        // Before launch there is no script, so a play change then has no effect on movement.
        script?.isPlay = value
    }
}
