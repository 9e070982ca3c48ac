/*
 * Draws a row of cloud sprites along the bottom edge of the sky, shown only for the fair,
 * partlyCloudy and mostlyCloudy cloud states. Sky model deltas and becoming visible lead to
 * updateVisibility. It hides the container and clears phase when the clouds should not show.
 * Otherwise it derives a seed from the current time once and invalidates. doValidate then lays the
 * sprites out from phase, tints the placed ones with the sky's light and shadow colors, and sets
 * the container alpha. The sprites are built lazily from the atlas and reused by every layout,
 * which re-adds a seeded subset each time.
 */
package app.clouds

import app.color.ColorUtils
import app.random.RandomGenerator
import app.random.RandomUtil
import app.random.WaitingPool
import sky.Sky
import yo.lib.mp.gl.landscape.sky.SkyObject
import app.sound.TimeFormat
import app.theme.SkyModelDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TextureSprite
import rs.lib.mp.pixi.TextureAtlas

class BottomClouds(sky: Sky, private val atlas: TextureAtlas) : SkyObject(sky) {
    /**
     * Both colors stay white until updateLight copies them from the sky, which always happens
     * before tinting.
     */
    private var lightColor = 0xffffff
    private var shadowColor = 0xffffff
    /**
     * NaN means no seed has been picked yet; a picked phase is kept so repeated validations reuse
     * the same seed until the clouds are hidden.
     */
    private var phase = Float.NaN
    private val container = DisplayContainer()
    /**
     * Atlas textures are fetched only on the first layoutSprites call, not at construction.
     */
    private val sprites by lazy { createSprites() }
    init {
        addChild(container)
    }

    private fun createSprites(): Array<TextureSprite> {
        return spriteNames.map {
            val textureDrawer = atlas.getTexture(it)
            val sprite = TextureSprite(textureDrawer)
            // A centered pivot makes rotation and negative scale act around the sprite's middle,
            // which is why layout adds half the width and height to positions.
            sprite.pivotX = sprite.width / 2
            sprite.pivotY = sprite.height / 2
            sprite
        }.toTypedArray()
    }

    // Upper vertices get the full light tint, lower ones none; the pairs swap when the sprite is flipped vertically
    private fun applyTint(sprite: TextureSprite) {
        val isFlipped = sprite.scaleY < 0f
        // Throws if the object is not attached to a stage; the stage's v buffer is filled and
        // passed twice, once per corner pair.
        val stage = stage ?: throw IllegalStateException("Required value was null.")
        val v = stage.v
        ColorUtils.setColors(v, lightColor, shadowColor, 1f)
        val topVertexIndex = if (isFlipped) 2 else 0
        val rightVertexIndex = topVertexIndex + 1
        sprite.setCornerColorTransform(topVertexIndex, v)
        sprite.setCornerColorTransform(rightVertexIndex, v)
        ColorUtils.setColors(v, lightColor, shadowColor, 0f)
        val leftVertexIndex = if (isFlipped) 0 else 2
        val bottomVertexIndex = leftVertexIndex + 1
        sprite.setCornerColorTransform(leftVertexIndex, v)
        sprite.setCornerColorTransform(bottomVertexIndex, v)
    }

    private fun updateVisibility() {
        val weather = sky.model.weather
        val sky = weather.sky
        val t = sky.clouds.value
        val tNext = sky.cloudsNext.value
        // value is true when the current cloud state is one of the three light states.
        val value =  t == "fair" || t == "partlyCloudy" || t == "mostlyCloudy"
        var visible = true
        // Visibility follows the current state once the overcast transition is complete or when
        // the next state is not light. Example: current overcast, next fair, phase 0.5 gives
        // visible true.
        if (weather.sky.overcastTransitionPhase == 1f || tNext != "fair" && tNext != "partlyCloudy" && tNext != "mostlyCloudy") {
            visible = value
        }
        container.isVisible = visible
        // Clearing phase makes the next showing pick a fresh seed from the clock.
        if (!visible) {
            phase = Float.NaN
            return
        }

        if (phase.isNaN()) {
            val moment = this.sky.model.moment
            val timestamp = moment.timestamp
            // The offset term is reduced modulo 1000 and divided by 1000 before being added to the
            // 15-minute interval seed.
            val seed = RandomUtil.minuteIntervalSeed(timestamp, 15f) + TimeFormat.offset(timestamp) % 1000 / 1000

            phase = seed / 2
            invalidate()
        } else {
            invalidate()
        }
    }

    private fun updateLight() {
        lightColor = sky.lights.color
        shadowColor = sky.colors.getShadow(4500f)
        // Only sprites that the last layout added to the container are tinted.
        for (i in 0 until container.children.size) {
            val sprite = container.getChildAt(i) as TextureSprite
            applyTint(sprite)
        }
    }

    override fun onSkyModelDelta(delta: DeltaEvent) {
        val d = delta.delta as SkyModelDelta
        val cd = d.contextDelta
        if (d.all) {
            updateVisibility()
            return
        }

        // Partial deltas without a context part do not affect these clouds.
        if (cd == null) {
            return
        }

        // Sky or weather changes can change visibility; a color change only needs re-tinting
        // through validation.
        if (cd.sky || cd.weather) {
            updateVisibility()
        } else if (cd.color) {
            invalidate()
        }
    }

    override fun doValidate() {
        // Layout runs first so updateLight tints the sprites just placed. Alpha spans 0.2 to 1;
        // whiteAlpha 0.5 gives 0.6.
        layoutSprites(phase)
        updateLight()
        container.alpha = 0.8f * skyModel.whiteAlpha + 0.2f
    }

    fun layoutSprites(seed: Float) {
        // Sprites are reused between calls, so each pass overwrites their scale, flip, rotation
        // and position.
        container.removeChildren()
        val rnd = RandomGenerator(seed)
        val sprites = sprites
        val count = sprites.size
        val random = WaitingPool(count, count, count, seed)
        var x = 0f
        for (i in 0 until count) {
            val sprite = sprites[random.next()]
            // Scale falls between 1 and 1.4.
            val scale = (1f + rnd.nextValue() * 0.4).toFloat()
            sprite.scaleX = scale
            sprite.scaleY = scale
            // Each axis flips with half chance; the negative scale mirrors around the centered
            // pivot.
            val flipX = rnd.nextValue() > 0.5
            val flipY = rnd.nextValue() > 0.5
            if (flipX) {
                sprite.scaleX = -sprite.scaleX
            }
            if (flipY) {
                sprite.scaleY = -sprite.scaleY
            }
            // Rotation ranges from -10 to 10 degrees, converted to radians.
            sprite.rotation = ((20 * rnd.nextValue() - 10) * Math.PI / 180).toFloat()
            // The step is -0.2 to 0.8 of the sprite width, so neighbors can overlap. Example:
            // width 100 and value 0.1 move x back by 10.
            x += ((rnd.nextValue() - 0.2) * sprite.width).toFloat()
            // Once x passes the layer width, no further sprites are placed.
            if (x > width) {
                break
            }

            sprite.x = x + sprite.width / 2
            // The bottom edge sits at the layer bottom, raised by 20 to 60.
            sprite.y = height - sprite.height / 2 + (-20 - 40 * rnd.nextValue()).toFloat()
            container.addChild(sprite)
            x += sprite.width
            if (x > width) {
                break
            }
        }
    }

    /**
     * Re-checks visibility when the content is shown; hiding needs no work.
     */
    override fun doContentVisible(visible: Boolean) {
        if (!visible) {
            return
        }
        updateVisibility()
    }

    companion object {
        /**
         * Each name must exist in the atlas; the order fixes the indices drawn by the WaitingPool.
         */
        private val spriteNames = arrayOf(
            "a1",
            "b",
            "c",
            "c2",
            "j",
        )
    }
}
