package color

/**
 * A colour as hue (0..360), saturation and lightness (0..1).
 */
class HslColor @JvmOverloads constructor(
    @JvmField var hue: Float = 0f,
    @JvmField var saturation: Float = 0f,
    @JvmField var lightness: Float = 0f,
) {
    /** The lightness (short form). */
    var l: Float
        get() = lightness
        set(value) {
            lightness = value
        }
}
