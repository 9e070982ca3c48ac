package app.landscape.parts

import observable.LandscapeContext

/**
 * The material under which the light of a [LandscapeContext] tints a thing seen at a distance:
 * snow-covered things in winter, plain ground otherwise.
 */
object DistanceLight {
    @JvmStatic
    fun getLightName(context: LandscapeContext): String {
        return if (context.day.seasonId == "winter") "snow" else "ground"
    }
}
