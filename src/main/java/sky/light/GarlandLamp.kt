/*
 * GarlandLamp is a landscape part that creates a BulbGroup over its container when attached and
 * discards it when detached. Tuning values set before attach are stored and copied into the new
 * group. Distance, light changes and context changes recompute the color transform and pass it to
 * the group along with night status. Play state is forwarded to the group.
 */
package sky.light

import color.createColorTransform
import observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class GarlandLamp(id: String) : LandscapePart(id) {
    private var group: BulbGroup? = null
    private var color = createColorTransform()

    /**
     * A value of -1 for phase and NaN for threshold and speed mean "keep the group's defaults".
     * doAttach copies them only when they differ from these.
     */
    var phase = -1
    var threshold = Float.NaN
    var speed = Float.NaN
    /**
     * This value is handed to the group as the bulb scale.
     */
    private var intensity = 1f
    private var contrast = 1f
    private var style = 1

    init {
        distance = 1000f
    }

    override fun doDistanceChange() {
        updateLight()
    }

    private fun updateLight() {
        val groupRef = group ?: return
        context.computeColorTransform(
            color,
            distance,
            "light"
        )
        // Night status is passed as the group's readiness, so the garland is shown only at night.
        groupRef.setColorTransform(color, context.isNight)
    }

    fun setContrast(value: Float) {
        // If a group exists, the value goes to it directly. Otherwise it is stored for doAttach.
        group?.let {
            it.contrast = value
            return
        }
        contrast = value
    }

    fun setStyle(value: Int) {
        group?.let {
            it.setStyle(value)
            return
        }
        style = value
    }

    override fun doAttach() {
        // Without a display object, no group is created and every other call stays a no-op.
        if (dob == null) return
        val group = BulbGroup(container, context.ticker)
        group.attach(context.seasonalDecor)
        group.setPlaying(isPlay)
        group.setScale(intensity)
        group.contrast = contrast
        group.setStyle(style)
        if (phase != -1) group.phase = phase.toFloat()
        if (!threshold.isNaN()) group.threshold = threshold
        if (!speed.isNaN()) group.speed = speed
        this.group = group
        updateLight()
    }

    override fun doDetach() {
        group?.detach()
        group = null
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all || delta.light) {
            updateLight()
        }
    }

    override fun doPlay(play: Boolean) {
        group?.setPlaying(play)
    }
}
