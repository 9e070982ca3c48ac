package effect

import observable.LandscapeContext
import rs.lib.mp.gl.display.Box

/**
 * The area over the landscape where the HUD lets hearts (the sprite named by symbol) rise: count
 * hearts over durationMs, each drawn at spriteScale and growing up to maxScale, at alphaOfHearts.
 */
class HeartAnimation(val context: LandscapeContext) : Box() {
    var symbol = "Heart"
    var spriteScale = 1f
    var maxScale = 1f
    private var alphaOfHearts = 1f
    private var durationMs = 0L
    private var heartCount = 0

    fun getHeartAlpha(): Float = alphaOfHearts

    fun setHeartAlpha(value: Float) {
        alphaOfHearts = value
    }

    fun getDuration(): Long = durationMs

    fun setDuration(ms: Long) {
        durationMs = ms
    }

    fun getCount(): Int = heartCount

    fun setCount(value: Int) {
        heartCount = value
    }
}
