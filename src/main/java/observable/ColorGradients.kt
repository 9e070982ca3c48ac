package observable

import app.theme.ColorRampDefault

/**
 * The colours of a landscape's light, read by the sun's elevation.
 */
class ColorGradients {
    private val lightGradient = ColorRampDefault()

    /**
     * The colour of the light on the ground (0xRRGGBB) by the sun's elevation in degrees.
     */
    fun lightGradient(): ColorRampDefault = lightGradient
}
