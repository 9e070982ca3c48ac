/*
 * Shows a beacon light next to the "beacon_mc" sprite, but only at night. syncLight creates or
 * disposes the BeaconLight whenever the context's night state differs from whether a beacon
 * exists. The tick listener advances the beacon by the ticker's delay time. positionLight places
 * the light relative to the sprite after creation and on parallax changes. updateLight tints the
 * body and the light from different steep positions.
 */
package seaside

import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureSprite
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.random.Random

public class BeaconPart() : LandscapePart("beacon_mc") {
    /**
     * Angle in degrees, NaN means random.
     */
    public var angle: Float = Float.NaN
    private var beacon: BeaconLight? = null
    private val lightTickListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            beacon?.tick(context.ticker.delayTime)
        }
    } 
    
    /**
     * The light is added to the sprite's parent as a sibling, which is why positionLight can reuse
     * dob.x and dob.y directly. The sprite must already have a parent.
     */
    private fun createBeacon(): BeaconLight {
        val parent = checkNotNull(dob).requireParent()
        val lamp = buildDobForKey("BeaconLight_Lamp") as TextureSprite 
        val ray = buildDobForKey("BeaconLight_Ray") as TextureSprite
        ray.setSizeMode(2)
        var result = BeaconLight(lamp, ray)
        parent.addChild(result)
        result.setVectorScale(vectorScale)
        result.setRayLength(450 * vectorScale)
        // A NaN angle gives a random start between 0 and 360 degrees. Each newly created beacon
        // draws again.
        result.setAngle(if (angle.isNaN()) Random.nextFloat() * 360 else angle)
        result.scaleX = 0.4f
        result.scaleY = 0.4f
        return result
    }
    
    private fun positionLight() {
        val light = beacon ?: return
        val dob = checkNotNull(dob)
        // Offset 3 and 5 units right and down from the sprite, scaled, e.g. vectorScale 2 puts it
        // 6 and 10 pixels away.
        light.x = dob.x + 3 * vectorScale
        light.y = dob.y + 5 * vectorScale
    }
    
    private fun syncLight() {
        val isNight = context.isNight
        val posted = beacon != null
        // The beacon is created only on the transition into night and disposed on the transition
        // out. Repeated calls in the same state do nothing.
        if (posted == isNight) return
        if (!isNight) {
            beacon?.dispose()
            beacon = null
            return
        }
        beacon = createBeacon()
        positionLight()
    }
    
    private fun update() {
        // Sync runs before colouring so that a beacon created here is tinted in the same call.
        syncLight()
        updateLight()
    }
    
    private fun updateLight() {
        val body = container.getChildByName("body_mc")
        setDistanceColorTransform(body, Sea.steepPositions[2])
        val light = beacon ?: return
        val ctv = light.ctv
        context.computeColorTransform(ctv, Sea.steepPositions[0], "light")
        light.ctvUpdated()
    }
    
    override fun doAttach() {
        update()
        context.ticker.onTick.add(lightTickListener)
    }
    
    override fun doDetach() {
        context.ticker.onTick.remove(lightTickListener)
        // Disposed on detach. The next doAttach recreates it through update if it is night.
        beacon?.dispose()
        beacon = null
    }
    
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.sizeChanged || delta.lightChanged) update()
    }
    
    override fun doReflectParallax() {
        super.doReflectParallax()
        positionLight()
    }
}
