package gradient

/**
 * A stop of a colour gradient: [color] (0xRRGGBB) with [alpha] at [position] (0..255).
 */
class GradientControlPoint @JvmOverloads constructor(
    @JvmField var color: Int,
    @JvmField var position: Float,
    @JvmField var alpha: Float = 1f,
) {
    fun setColor(value: Int) {
        color = value
    }

    /** [value] is an opacity on a 0 to 255 scale. */
    fun setOpacity(value: Float) {
        alpha = value / 255f
    }

    /** [value] is a share of the gradient, 0 to 1. */
    fun setPosition(value: Float) {
        position = value * 255f
    }

    fun copy(): GradientControlPoint = GradientControlPoint(color, position, alpha)

    override fun toString(): String = "GradientControlPoint(color=0x${Integer.toHexString(color)}, position=$position, alpha=$alpha)"
}
