package pumpkin.landscape

import observable.LandscapeContextDelta
import random.RandomSource
import yo.lib.mp.gl.landscape.core.LandscapePart
import kotlin.math.PI

/**
 * Distance is applied to both the depth and the parallax, so the pumpkin scrolls as if it stood at
 * that depth.
 */
class PumpkinPart(distance: Float, landscapePartName: String? = "pumpkin", layerName: String? = null) : LandscapePart(landscapePartName, layerName) {

    init {
        this.setDistance(distance)
        this.setParallaxDistance(distance)
    }

    /**
     * X position of the pumpkin, multiplied by the landscape vector scale.
     */
    var offsetX = 100f

    /**
     * Y position of the pumpkin, multiplied by the landscape vector scale.
     */
    var offsetY = 100f

    /**
     * Random scale spread: the scale is multiplied by 1 + scaleJitter * a random value in -1..1.
     */
    var scaleJitter: Float = 0f

    /**
     * Fixed rotation in radians. When NaN, a random angle within +-10 degrees is used.
     */
    private var rotation = Float.NaN

    /**
     * The final size of the pumpkin is specified by width = width * landscape.vectorScale * sizeFactor.
     * For example to make the pumpkin half as small - set sizeFactor to 0.5.
     */
    var sizeFactor: Float = 1f

    private lateinit var pumpkin: PumpkinSprite

    private var active = false

    /**
     * The sprite is rebuilt on every show, so the random scale and rotation can differ each time
     * it appears.
     */
    private fun createActor() {
        pumpkin = PumpkinSprite(view)
        pumpkin.distance = distance
        val vectorScale = this.vectorScale
        pumpkin.worldX = offsetX * vectorScale
        pumpkin.worldY = offsetY * vectorScale
        // Example: scaleJitter 0.2 gives a factor from 0.8 to 1.2 before the vector scale and
        // sizeFactor are applied.
        pumpkin.setScale(((1 + scaleJitter * (RandomSource.nextFloat() - 0.5) * 2) * vectorScale * sizeFactor).toFloat())

        var rotation = this.rotation
        if (rotation.isNaN()) {
            // (r - 0.5) * 2 spans -1..1, times 10 degrees converted to radians, so about
            // -0.175..0.175.
            rotation = ((RandomSource.nextFloat() - 0.5) * 10 * 2 * PI / 180).toFloat()
        }
        pumpkin.setRotation(rotation)
        this.container.addChild(pumpkin)
    }

    private fun removeActor() {
        this.container.removeChild(pumpkin)
        pumpkin.dispose()
    }


    private fun updateVisibility() {
        val moment = context.moment
        val seasonId = context.day.seasonId
        // Shown only on notable date 1, when the context is seasonal and the season is not winter.
        val visible = context.day.isNotableDate(1) && context.isSeasonsEnabled() && seasonId != "winter"
        // The actor exists exactly while active is true; acting only on a change keeps it from
        // being added or removed twice.
        if (active == visible) return
        active = visible
        if (visible) {
            createActor()
            return
        }

        removeActor()
    }

    override fun doAttach() {
        updateVisibility()
    }

    override fun doDetach() {
        // Clearing active here lets the next attach create the actor again.
        if (active) {
            active = false
            removeActor()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Only full and season changes can change visibility.
        if (!delta.all && !delta.season) return
        updateVisibility()
    }

}
