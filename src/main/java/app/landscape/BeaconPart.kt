/*
 * Colors one beacon and its surrounding grass by distance on each update, and shows the beacon
 * light only at night. A missing grass or beacon child is skipped.
 */
package app.landscape

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class BeaconPart(name: String, fromParallaxDistance: Float) :
    SnowGroundPart(name, fromParallaxDistance) {
    override fun doUpdate() {
        val night = context.isNight
        val grass = container.getChildByNameOrNull("grass_mc") as TextureSprite?
        if (grass != null) {
            setDistanceColorTransform(grass, distance, "ground")
        }
        val beacon = container.getChildByNameOrNull("beacon_mc") as DisplayContainer?
        if (beacon != null) {
            setDistanceColorTransform(
                beacon.getChildByName("body_mc"),
                distance,
                "ground"
            )
            val light = beacon.getChildByNameOrNull("light_mc") as TextureSprite?
            light?.setVisible(night)
            // light is asserted non-null at night, so a beacon without light_mc fails here rather
            // than being skipped; by day it is only hidden if present.
            if (night) {
                checkNotNull(light)
                setDistanceColorTransform(light, distance, "light")
            }
        }
    }
}
