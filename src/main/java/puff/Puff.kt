package puff

import app.common.FloatRange
import app.smoke.Smoke
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.RenderTextureDrawer

/**
 * The smoke and steam puffs of a steam locomotive: a smoke plume that starts at (startX, startY),
 * puffs every minDelay..maxDelay ms and blows harder while boosted.
 */
class Puff(puffSubTextures: Array<RenderTextureDrawer>, container: DisplayContainer?) : Smoke(puffSubTextures, container) {
    var startX: Float
        get() = offset.x
        set(value) {
            offset.x = value
        }
    var startY: Float
        get() = offset.y
        set(value) {
            offset.y = value
        }
    var minDelay = 500L
        set(value) {
            field = value
            spawnDelayRange = FloatRange(value.toFloat(), maxDelay.toFloat())
        }
    var maxDelay = 800L
        set(value) {
            field = value
            spawnDelayRange = FloatRange(minDelay.toFloat(), value.toFloat())
        }
    var sizeRange: FloatRange
        get() = puffSizeRange
        set(value) {
            puffSizeRange = value
        }
    var alphaRange = FloatRange(1f, 1f)
        set(value) {
            field = value
            alpha = (value.start + value.end) / 2
        }
    var speed: Float
        get() = speedScale
        set(value) {
            speedScale = value
        }
    private var isBoost = false

    fun setBoost(value: Boolean) {
        if (isBoost == value) return
        isBoost = value
        // A boost doubles the puffs' speed and rate for as long as it lasts.
        speedScale = if (value) speedScale * 2 else speedScale / 2
        spawnDelayRange = if (value) FloatRange(minDelay / 2f, maxDelay / 2f) else FloatRange(minDelay.toFloat(), maxDelay.toFloat())
    }

    fun restart() {
        populate()
    }
}
