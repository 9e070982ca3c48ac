package observable

/**
 * Tints by the landscape's light: the colour transform of a thing at a distance, as the context
 * computes it.
 */
object LightUtil {
    @JvmStatic
    fun computeColorTransform(context: LandscapeContext, ct: FloatArray, distance: Float) {
        context.computeColorTransform(ct, distance)
    }
}
