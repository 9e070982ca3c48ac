package cloud

import observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

/**
 * A cloud of the landscape's art ("cloud_mc") at [distance]: placed at ([x], [y]) in landscape
 * units, with its [alpha] and [scale], and lit as the air at its distance.
 */
class CloudPart(distance: Float) : LandscapePart("cloud_mc") {
    var x: Float
        get() = vectorX
        set(value) {
            vectorX = value
        }

    var y: Float
        get() = vectorY
        set(value) {
            vectorY = value
        }

    var alpha = 1f
    var scale = 1f

    init {
        setDistance(distance)
    }

    override fun doAttach() {
        val dob = requireDob()
        dob.alpha = alpha
        dob.scale = scale
        updateLight()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) updateLight()
    }

    private fun updateLight() {
        setDistanceColorTransform(requireDob(), distance)
    }
}
