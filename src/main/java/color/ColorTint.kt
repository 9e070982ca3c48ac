package color

/**
 * Multiplies [ct] by [color] and mixes in the 0xAARRGGBB [overlay] by its alpha
 * ([ColorTransform.tint]).
 */
fun applyColorOverlay(ct: FloatArray, color: Int, overlay: Int) {
    ColorTransform.tint(ct, color, overlay)
}

/**
 * Tints [ct] toward [color] by [strength] (0 leaves white, 1 gives the colour) and mixes in the
 * 0xAARRGGBB [overlay] by its alpha.
 */
fun applyColorTint(ct: FloatArray, color: Int, overlay: Int, strength: Float) {
    ColorTransform.tint(ct, ColorPicker.mix(0xffffff, strength, color), overlay)
}
