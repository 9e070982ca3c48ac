/*
 * Animates one car with a beacon light as it crosses the landscape. doAttachDob builds the car
 * from the "RunawayCar" key, adds it to the parent's container, attaches and colors a BeaconLight,
 * and subscribes to the context ticker. Each tick then advances the actor, its move script and the
 * light by the ticker's delay. startScript, called by CarsPart after the car is added, moves the
 * actor between x 0 and the view width. When that script ends without being cancelled, the car
 * asks its CarsPart parent to dispose it.
 */
package app.airport

import color.ColorTransformUtil
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.BoundedMoveScript
import rs.lib.mp.gl.actor.Dob
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.script.Script
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.mp.gl.landscape.core.LandscapePart

class RunawayCar : LandscapePart() {
    /**
     * This is assigned only in doAttachDob, and only when the "RunawayCar" key builds a Dob.
     */
    lateinit var actor: Dob
    private lateinit var beaconLight: BeaconLight

    private var script: Script? = null

    private val tickListener = object : EventListener<Event>{
        override fun onEvent(event: Event) {
            val dt = this@RunawayCar.context.ticker.delayTime
            actor.tick(dt)
            // The script is null until startScript runs, so early ticks move only the actor and
            // the light.
            script?.tick(dt)
            beaconLight.tick(dt)
        }
    }

    private val scriptListener = object: Script.OnFinishCallback {
        override fun onEvent(value: Script) {
            // A cancelled script comes from a restart or a detach, so it must not remove the car.
            // Otherwise the parent, which must be a CarsPart, disposes it.
            if (script?.isCancelled == true) return
            (parent as CarsPart).removeCar(this@RunawayCar)
        }
    }

    private fun updateLight() {

        // The car body takes the landscape's distance-based color transform.
        setDistanceColorTransform(actor.content, 200f)

        // Color the beacon light, then apply the landscape light to it.
        val ctv = beaconLight.ctv
        ColorTransformUtil.setColor(ctv, 0xffb834)
        val ctf = Stage.getInstance().requestColorTransform()
        // The landscape "light" transform is computed into ctf and multiplied onto the beacon's
        // base color.
        this@RunawayCar.context.computeColorTransform(ctf, 100f, "light")
        ColorTransformUtil.multiply(ctv, ctf)
        // Calling ctvUpdated afterward lets the beacon pick up the changed ctv.
        beaconLight.ctvUpdated()
    }

    fun startScript() {
        // Cancelling first means the old script's finish callback returns early and does not
        // remove the car.
        script?.cancel()
        val script = BoundedMoveScript(actor)
        script.startX = 0f
        script.endX = view.width.toFloat()

        this.script = script
        // The new script takes this part's play state, so a paused car does not start moving.
        script.isPlay = this.isPlay
        script.onFinishCallback = scriptListener
        script.start()
    }

    override fun doAttachDob() {
        // If the key builds nothing, attach stops here, leaving actor and beaconLight unset and no
        // ticker listener added.
        val actor = buildDobForKeyOrNull("RunawayCar") ?: return
        this.actor = Dob(actor)
        this.dob = this.actor
        this.createdDob = this.actor
        // A parent must exist at this point; checkNotNull throws otherwise.
        checkNotNull(this.parent).getContainer().addChild(this.actor)

        val lamp = buildDobForKey("BeaconLight_Lamp") as TextureSprite
        val ray = buildDobForKey("BeaconLight_Ray") as TextureSprite
        ray.setSizeMode(2)
        val beaconLight = BeaconLight(lamp, ray)
        this.actor.addChild(beaconLight)
        beaconLight.name = "beaconLight_mc"
        beaconLight.setVectorScale(this.vectorScale)
        beaconLight.setRayLength(160f / 1.5f)
        beaconLight.setAngleDelta(10f)
        this.beaconLight = beaconLight
        beaconLight.setY(-14 * this.vectorScale)
        beaconLight.setScaleX(1.4f / 1.5f)
        beaconLight.setScaleY(1.4f / 1.5f)
        this.updateLight()
        // The listener is subscribed last because it ticks both actor and beaconLight, which are
        // both set by now.
        context.ticker.onTick.add(tickListener)
    }

    override fun doDetach() {
        context.ticker.onTick.remove(tickListener)
        // Cancelling keeps the finish callback from disposing the car a second time after detach.
        script?.cancel()
        this.beaconLight.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        // Only the script is paused; the ticker listener keeps ticking the actor and the beacon
        // light.
        script?.isPlay = play
    }

    companion object

}
