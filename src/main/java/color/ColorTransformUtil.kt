package color

/**
 * Colour transforms as FloatArray(8): red, green, blue and alpha multipliers, then red, green,
 * blue and alpha offsets (offsets in 0..1 units), the layout the batch renderer reads.
 */
object ColorTransformUtil {

    @JvmStatic
    fun create(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    @JvmStatic
    fun createIdentity(): FloatArray = create()

    @JvmStatic
    fun newColorTransform(): FloatArray = create()

    @JvmStatic
    fun createColorTransform(): FloatArray = create()

    @JvmStatic
    fun identity(): FloatArray = create()

    /**
     * Multipliers from the 0xRRGGBB colour, alpha 1, no offsets: white keeps, black blacks out.
     */
    @JvmStatic
    fun setColor(transform: FloatArray, color: Int): FloatArray {
        transform[0] = ((color shr 16) and 0xFF) / 255f
        transform[1] = ((color shr 8) and 0xFF) / 255f
        transform[2] = (color and 0xFF) / 255f
        transform[3] = 1f
        transform.fill(0f, 4, 8)
        return transform
    }

    /**
     * setColor with the alpha multiplier given.
     */
    @JvmStatic
    fun setColorAndAlpha(transform: FloatArray, color: Int, alpha: Float): FloatArray {
        setColor(transform, color)
        transform[3] = alpha
        return transform
    }

    @JvmStatic
    fun setColor(transform: FloatArray, color: Int, alpha: Float): FloatArray = setColorAndAlpha(transform, color, alpha)

    @JvmStatic
    fun setFromColor(transform: FloatArray, color: Int): FloatArray = setColor(transform, color)

    @JvmStatic
    fun tint(transform: FloatArray, color: Int): FloatArray = setColor(transform, color)

    @JvmStatic
    fun fill(transform: FloatArray, color: Int): FloatArray = setColor(transform, color)

    /**
     * Moves the colour toward white by k in 0..1: 0 leaves it, 1 makes it white.
     */
    @JvmStatic
    fun lighten(transform: FloatArray, k: Float): FloatArray {
        for (i in 0..2) {
            transform[i] = transform[i] * (1 - k)
            transform[i + 4] = transform[i + 4] * (1 - k) + k
        }
        return transform
    }

    /**
     * Sets the red, green and blue multipliers to the brightness f (1 keeps white, 0 makes
     * black); alpha and the offsets stay.
     */
    @JvmStatic
    fun setBrightness(transform: FloatArray, f: Float): FloatArray {
        transform[0] = f
        transform[1] = f
        transform[2] = f
        return transform
    }

    /**
     * out = first followed by second: multipliers multiply, first's offsets scale by second's
     * multipliers and second's offsets add. out may be either input.
     */
    @JvmStatic
    fun multiply(first: FloatArray, second: FloatArray, out: FloatArray): FloatArray {
        for (i in 0..3) {
            val mul = first[i] * second[i]
            val off = first[i + 4] * second[i] + second[i + 4]
            out[i] = mul
            out[i + 4] = off
        }
        return out
    }

    /**
     * Applies second on top of first, in place.
     */
    @JvmStatic
    fun multiply(first: FloatArray, second: FloatArray): FloatArray = multiply(first, second, first)

    @JvmStatic
    fun concat(first: FloatArray, second: FloatArray, out: FloatArray): FloatArray = multiply(first, second, out)

    @JvmStatic
    fun concat(first: FloatArray, second: FloatArray): FloatArray = multiply(first, second, first)

    @JvmStatic
    fun combine(first: FloatArray, second: FloatArray): FloatArray = multiply(first, second, first)

    @JvmStatic
    fun combine(first: FloatArray, second: FloatArray, out: FloatArray): FloatArray = multiply(first, second, out)

    /**
     * out = transform with its alpha multiplier and offset scaled by alpha; premultiplied also
     * scales the colour multipliers and offsets, for textures with premultiplied alpha.
     */
    @JvmStatic
    fun combine(transform: FloatArray, alpha: Float, premultiplied: Boolean, out: FloatArray): FloatArray {
        val k = if (premultiplied) alpha else 1f
        for (i in 0..2) {
            out[i] = transform[i] * k
            out[i + 4] = transform[i + 4] * k
        }
        out[3] = transform[3] * alpha
        out[7] = transform[7] * alpha
        return out
    }
}
