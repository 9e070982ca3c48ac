/*
 * A car that can run as a police car. The police flag must be set before the stage add, because
 * doStageAddedBeforeLight uses it to choose the body and flasher colors and to decide whether to
 * build a beacon light. Direction changes mirror the police logo. Light updates tint the beacon
 * blue for direction 1 and red otherwise. The tap sound depends on state.
 */
package yo.lib.gl.town.car

import app.random.RandomUtil
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.SpriteTree
import yo.lib.gl.effects.beaconLight.BeaconLight
import yo.lib.gl.town.street.StreetLife

class FordCrown(streetLife: StreetLife) : Car(streetLife, "FordCrownSymbol") {
    @JvmField
    var police = false

    init {
        setVectorIdentityWidth(194f)
        addHeadlight(90f, -26f)
    }

    /**
     * scaleX is 1 when the direction is 2 and -1 otherwise, so the logo is mirrored to match the
     * direction of travel.
     */
    private fun updatePoliceLogoDirection() {
        val container = container.getChildByName("policeLogo")
        container.isVisible = police
        if (!police) {
            return
        }
        container.scaleX = if (this.direction == 2) 1.0f else -1.0f
    }

    /**
     * Disposes the beacon built on stage add and clears the reference before base removal, so
     * light updates after this skip it.
     */
    override fun doRemoved() {
        beaconLight?.dispose()
        beaconLight = null
        super.doRemoved()
    }


    override fun doStageAddedBeforeLight() {
        val stl: SpriteTree = streetLife.actorsSpriteTree
        val vectorScale = getLandscapeVectorScale() * 0.85f
        if (police) {
            color1 = 0xffffff
            // The flasher color is fixed here from the direction at add time: blue for direction
            // 1, red otherwise.
            flasherColor = if (direction == 1) 0x70a6ff else 0xff4e4a
        } else {
            color1 = RandomUtil.randomElement(COLORS)
        }
        honkSoundNames = CarSound.CUTE
        updatePoliceLogoDirection()
        if (police) {
            val lamp = stl.findDob("BeaconLight_Lamp") as TextureSprite
            val ray = stl.findDob("BeaconLight_Ray") as TextureSprite
            val beaconLight = BeaconLight(lamp, ray)
            this.beaconLight = beaconLight
            container.addChild(beaconLight)
            beaconLight.name = "beaconLight_mc"
            beaconLight.scaleX = 2f
            beaconLight.scaleY = 2f
            // Ray length, angle and position scale with the landscape vector scale times 0.85;
            // e.g. a scale of 1 gives a 127.5 ray, a 17 angle delta and a position of (-7.65,
            // -50.15).
            beaconLight.setRayLength(150 * vectorScale)
            beaconLight.setAngleDelta(20 * vectorScale)
            beaconLight.x = -9 * vectorScale
            beaconLight.y = -59 * vectorScale
        }
    }

    override fun doTapSound() {
        if (!police) {
            super.doTapSound()
        } else if (this.state == 1) {
            honk("police_radio")
        } else {
            honk("police_siren")
        }
    }

    override fun doUpdateLight() {
        container.getChildByName("flasher").isVisible = police
        super.doUpdateLight()
        // Dark scenes use the saturated red or blue; otherwise the paler shade is used.
        var beaconColor = if (isDark) 0xff4e4a else 0xfdaaa8
        if (direction == 1) {
            beaconColor = if (isDark) 0x70a6ff else 0xa8d0fd
        }
        beaconLight?.let { beaconLight ->
            beaconLight.setColor(beaconColor)
        }
        // These children are looked up as optional, so a symbol without them is skipped rather
        // than failing.
        val policeStripe = container.getChildByNameOrNull("policeStripe")
        if (policeStripe != null) {
            policeStripe.isVisible = police
            policeStripe.setColorTransform(light)
        }

        val policeLogo = container.getChildByNameOrNull("policeLogo")
        if (policeLogo != null) {
            policeLogo.isVisible = police
            policeLogo.setColorTransform(light)
        }

        updateBeaconLight()
    }

    override var direction: Int
        get() = super.direction
        set(value) {
            // Repeated values return early, so the logo is flipped only on a real change.
            if (direction == value) return
            super.direction = value
            if (police) {
                updatePoliceLogoDirection()
            }
        }

    companion object {
        val COLORS = intArrayOf(0x303030, 0x888888, 0xeeeeee, 0x552726, 0x21324e, 0xb29987)
    }

}
