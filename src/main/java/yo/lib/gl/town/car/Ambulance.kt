/*
 * An ambulance car built with a headlight and its beacon switched on. When added, it builds a blue
 * BeaconLight from lamp and ray sprites in the actors sprite tree, sized by the landscape vector
 * scale, and disposes of it on removal. Its tap sound depends on the car state.
 */
package yo.lib.gl.town.car

import rs.lib.mp.pixi.TextureSprite
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.street.StreetLife

class Ambulance(streetLife: StreetLife) : Car(streetLife, "AmbulanceSymbol") {
    init {
        setVectorIdentityWidth(162f)
        addHeadlight(67.5f, -27f)
        setBeaconOn(true)
    }

    override fun doAdded() {
        super.doAdded()
        val spriteTree = streetLife.actorsSpriteTree
        // The beacon uses 85% of the landscape scale, and its ray length and offsets follow it. At
        // scale 1, for example, the ray is 150 × 0.85 = 127.5 long.
        val scale = getLandscapeVectorScale() * 0.85f
        val lamp = spriteTree.requireDob("BeaconLight_Lamp") as TextureSprite
        val ray = spriteTree.requireDob("BeaconLight_Ray") as TextureSprite
        val beaconLight = BeaconLight(lamp, ray)
        this.beaconLight = beaconLight
        container.addChild(beaconLight)
        beaconLight.name = "beaconLight_mc"
        beaconLight.setScaleX(2f)
        beaconLight.setScaleY(2f)
        beaconLight.setVectorScale(scale)
        beaconLight.setRayLength(150 * scale)
        beaconLight.setAngleDelta(20f)
        beaconLight.setX(15 * scale)
        beaconLight.setY(-86 * scale)
        beaconLight.setColor(0x70A6FF)
        updateBeaconVisibility()
    }

    override fun doRemoved() {
        val beaconLight = this.beaconLight
        // The disposed check keeps dispose from running twice, and the field is cleared before the
        // base removal runs.
        if (beaconLight != null && !beaconLight.isDisposed()) {
            beaconLight.dispose()
            this.beaconLight = null
        }
        super.doRemoved()
    }

    override fun doTapSound() {
        // State 1 plays the siren, and every other state plays the ordinary honk.
        if (state == 1) {
            honk("ambulance_siren")
        } else {
            honk("ambulance_honk")
        }
    }
}
