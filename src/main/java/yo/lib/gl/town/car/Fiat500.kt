/*
 * Small car variant with an optional police look. When police is set, doStageAddedBeforeLight
 * fixes its colour, orients the logo and builds a beacon light on the container, which doRemoved
 * disposes. doUpdateLight shows the flasher, stripe and logo only for police, and taps play police
 * sounds instead of the normal ones. Setting direction flips the logo again.
 */
package yo.lib.gl.town.car

import rs.lib.mp.pixi.TextureSprite
import app.random.RandomUtil
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.street.StreetLife

class Fiat500(streetLife: StreetLife) : Car(streetLife, "Fiat500Symbol") {

    init {
        setVectorIdentityWidth(130f)
        addHeadlight(63f, -25f)
    }
    /**
     * Read when the car reaches the stage, so the beacon is built only if this is set before then.
     */
    public var police = false

    private fun updatePoliceLogoDirection() {
        val logo = container.getChildByName("policeLogo")
        logo.isVisible = police
        if (!police) return
        // The logo keeps scaleX 1 for direction 2 and is mirrored with -1 otherwise.
        logo.scaleX = if (direction == 2) 1f else -1f
    }

    override fun doRemoved() {
        var beaconLight = beaconLight
        if (beaconLight != null && !beaconLight.isDisposed) {
            beaconLight.dispose()
            this.beaconLight = null
        }
        super.doRemoved()
    }

    override fun doStageAddedBeforeLight() {
        // -1 means no colour has been chosen yet; a preset colour is kept.
        if (color1 == -1) {
            color1 = if (police) 0x294A82 else RandomUtil.randomElement(CarColor.BUG)
        }
        honkSoundNames = CarSound.CUTE
        updatePoliceLogoDirection()
        val atlas = streetLife.actorsSpriteTree

        // Beacon size, ray length and offsets all scale with the vector scale times SYMBOL_SCALE.
        val scale = getLandscapeVectorScale() * SYMBOL_SCALE

        if (police) {
            val beaconLight = BeaconLight(atlas.requireDob("BeaconLight_Lamp") as TextureSprite, atlas.requireDob("BeaconLight_Ray") as TextureSprite)
            this.beaconLight = beaconLight
            container.addChild(beaconLight)
            beaconLight.name = "beaconLight_mc"
            beaconLight.setVectorScale(scale)
            beaconLight.setRayLength(150 * scale)
            beaconLight.setAngleDelta(20f)
            beaconLight.setX(-5 * scale)
            beaconLight.setY(-65 * scale)
        }
    }

    override fun doTapSound() {
        if (!police) {
            super.doTapSound()
            return
        }
        // State 1 plays the radio sound; any other state plays the siren.
        if (this.state == 1) {
            honk("police_radio")
        } else {
            honk("police_siren")
        }
    }

    override fun doUpdateLight() {
        super.doUpdateLight()
        val isPolice = police
        var c = container.getChildByNameOrNull("flasher")
        if (c != null) {
            c.isVisible = isPolice
            c.colorTransform = light
        }
        c = container.getChildByNameOrNull("policeStripe")
        if (c != null) {
            c.isVisible = isPolice
            c.colorTransform = light
        }
        val logo = container.getChildByNameOrNull("policeLogo")
        if (logo != null) {
            logo.isVisible = isPolice
            logo.colorTransform = light
        }
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            if (super.direction == value) return
            super.direction = value
            if (police) {
                updatePoliceLogoDirection()
            }
        }


}
