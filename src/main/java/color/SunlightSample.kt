package color

/**
 * A colour (0xRRGGBB) with its alpha, as read from a gradient.
 */
class SunlightSample @JvmOverloads constructor(
    @JvmField var color: Int = 0,
    @JvmField var alpha: Float = 1f,
)
