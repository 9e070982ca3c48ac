/*
 * Terminal snow ground part that adds a location title label and, on each update, applies distance
 * color transforms to snow, body or container, and lights.
 */
package landscape.terminal

import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class TerminalPart : SnowGroundPart("terminal_mc", 280f) {

    init {
        add(LocationTitleLabel())
    }

    override fun doUpdate() {
        val isBright = getContext().isNight

        val body = getContainer().getChildByNameOrNull("body_mc")
        if (body != null) getContainer().getChildByNameOrNull("snow_mc")?.let { setDistanceColorTransform(it, DISTANCE_SCALE, "snow") }
        setDistanceColorTransform(body ?: getContainer(), DISTANCE_SCALE, "ground")

        val lights = getContainer().getChildByName("lights_mc")
        // Lights are visible only when the context reports night, and only then get their light
        // transform.
        lights.setVisible(isBright)
        if (!isBright) return
        setDistanceColorTransform(lights, DISTANCE_SCALE, "light")
    }

    companion object {
        private const val DISTANCE_SCALE = 280.0f
    }
}
