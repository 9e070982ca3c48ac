package app.color

import color.ColorPicker
import color.ColorTransformUtil

object ColorUtils {
    /**
     * Sets the colour transform [ct] to the colour between [shadow] (at 0) and [light] (at 1) that
     * [k] picks.
     */
    @JvmStatic
    fun setColors(ct: FloatArray, light: Int, shadow: Int, k: Float): FloatArray =
        ColorTransformUtil.setColor(ct, ColorPicker.blend(shadow, light, k))
}
