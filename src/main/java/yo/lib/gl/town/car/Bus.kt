/*
 * A bus car with a fixed speed, one headlight and a bus honk. Unless doubleDecker is set, it hides
 * the upper-deck children of the body and cabin before lighting is applied. Its tap sound depends
 * on the car state.
 */
package yo.lib.gl.town.car

import rs.lib.mp.pixi.DisplayContainer
import yo.lib.gl.town.street.StreetLife

class Bus(streetLife: StreetLife) : Car(streetLife, "BusSymbol") {
    var doubleDecker = false

    /**
     * The JvmName keeps this method's JVM signature from clashing with the setter generated for
     * the doubleDecker property.
     */
    @JvmName("setDoubleDeckerValue")
    fun setDoubleDecker(value: Boolean) {
        doubleDecker = value
    }

    init {
        setVectorIdentityWidth(380f)
        setWheelRadius(23.2f)
        setSpeedRange(0.1f, 0.1f)

        addHeadlight(189f, -32f)
        setVectorGroundLightPoint(35f, 25f)
        honkSoundNames = arrayOf("honk-bus")
    }

    override fun doStageAddedBeforeLight() {
        // doubleDecker must be set before the bus reaches the stage, because the upper deck is
        // only hidden at this point.
        if (doubleDecker) return

        fun hideChild(parent: DisplayContainer, name: String) {
            parent.getChildByName(name).setVisible(false)
        }

        val body = container.getChildByName("body") as DisplayContainer
        hideChild(body, "body2")
        hideChild(body, "backOverlay2")
        hideChild(body, "roof2")

        (container.getChildByName("cabin") as DisplayContainer).let {
            hideChild(it, "cabin2")
        }
    }

    override fun doTapSound() {
        if (state == 1) {
            // State 1 plays applause and any other state plays an "ouch", both passing 10f to
            // honk.
            honk("bus_applause", 10f)
        } else {
            honk("bus_ouch", 10f)
        }
    }
}
