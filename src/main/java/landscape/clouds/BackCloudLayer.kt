package landscape.clouds

import app.random.RandomGenerator
import app.random.RandomUtil
import app.theme.SkyModelDelta
import color.ColorTransform
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite
import sky.Sky
import yo.lib.mp.gl.landscape.sky.SkyObject

/**
 * The far clouds, behind the bottom row: a band of the atlas's cloud sprites across the upper sky,
 * laid out from a seed that changes every 15 minutes, lit by the sky's light, and shown while the
 * weather has clouds.
 */
class BackCloudLayer(sky: Sky, private val atlas: TextureAtlas) : SkyObject(sky) {
    private val container = DisplayContainer()
    private var seed = Float.NaN
    private val ct = FloatArray(8)

    /**
     * Read from the atlas on the first layout; the same sprites are laid out again each time.
     */
    private val sprites by lazy {
        spriteNames.map {
            val sprite = TextureSprite(atlas.getTexture(it))
            sprite.pivotX = sprite.width / 2
            sprite.pivotY = sprite.height / 2
            sprite
        }
    }

    init {
        addChild(container)
    }

    private fun updateVisibility() {
        val clouds = sky.model.weather.sky.clouds.value
        val visible = clouds != null && clouds != "clear"
        container.isVisible = visible
        if (!visible) {
            // A new seed is taken when the clouds come back.
            seed = Float.NaN
            return
        }
        if (seed.isNaN()) {
            seed = RandomUtil.minuteIntervalSeed(sky.model.moment.timestamp, 15f)
        }
        invalidate()
    }

    override fun onSkyModelDelta(e: DeltaEvent) {
        val delta = e.delta as SkyModelDelta
        val cd = delta.contextDelta
        if (delta.all || cd != null && (cd.sky || cd.weather)) {
            updateVisibility()
        } else if (cd != null && cd.color) {
            invalidate()
        }
    }

    override fun doContentVisible(visible: Boolean) {
        if (!visible) return
        updateVisibility()
    }

    override fun doValidate() {
        if (seed.isNaN()) return
        layoutSprites(seed)
        ColorTransform.tint(ct, sky.lights.color, 0)
        for (i in 0 until container.children.size) {
            container.getChildAt(i).setColorTransform(ct)
        }
        container.alpha = BAND_ALPHA * skyModel.whiteAlpha
    }

    private fun layoutSprites(seed: Float) {
        container.removeChildren()
        val rnd = RandomGenerator(seed)
        var x = 0f
        for (sprite in sprites) {
            if (x > width) break
            val scale = (0.5f + rnd.nextValue() * 0.3).toFloat()
            sprite.scaleX = if (rnd.nextValue() > 0.5) -scale else scale
            sprite.scaleY = scale
            val spriteWidth = sprite.width * scale
            sprite.x = x + spriteWidth / 2
            // The band runs along the upper third of the layer.
            sprite.y = (height / 3f * (0.6 + 0.8 * rnd.nextValue())).toFloat()
            container.addChild(sprite)
            x += spriteWidth * (0.8f + rnd.nextValue().toFloat())
        }
    }

    private companion object {
        /**
         * The far clouds show at most this opaque.
         */
        const val BAND_ALPHA = 0.6f
        val spriteNames = arrayOf("a1", "b", "c", "c2", "j")
    }
}
