package color

/**
 * A colour (0xRRGGBB) with its alpha, as read from a gradient.
 */
class SunlightSample @JvmOverloads constructor(
    @JvmField var color: Int = 0,
    @JvmField var alpha: Float = 1f,
) {
    /** The [alpha]: the share of the colour where the sample was read. */
    val ratio: Float
        get() = alpha

    /** The [color]. */
    val index: Int
        get() = color
}
