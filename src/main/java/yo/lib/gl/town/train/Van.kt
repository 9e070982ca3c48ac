package yo.lib.gl.town.train

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.gl.town.vehicle.Vehicle
import yo.lib.mp.gl.landscape.core.LandscapeView

/**
 * One car of a train: a vehicle drawn inside the train, coupled attachX behind the car before it,
 * moved and ticked by its train.
 */
open class Van(val train: Train, landscapeView: LandscapeView, dob: DisplayObject) : Vehicle(landscapeView, dob) {
    /** Length from this car's coupling to the next one, in pixels. */
    var attachX = 0f

    /**
     * Faces the car the way the train goes; clips marked VanKt.MIRROR are turned back so that
     * their lettering still reads left to right.
     */
    override var direction: Int
        get() = super.direction
        set(value) {
            super.direction = value
            val sign = app.common.Orientation.getSign(value).toFloat()
            content.scaleX = sign
            markMirrored(container, sign)
        }

    private fun markMirrored(parent: DisplayContainer, sign: Float) {
        for (child in parent.children) {
            if (child.data == VanKt.MIRROR) child.scaleX = sign
            if (child is DisplayContainer) markMirrored(child, sign)
        }
    }

    override fun tick(dt: Long) {
        super.tick(dt)
    }
}
