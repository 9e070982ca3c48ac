package effect

import app.landscape.stage.LandscapeStage
import app.sound.DelayTimer
import observable.LandscapeContext
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.DisplayObject
import kotlin.random.Random

/**
 * The area over the landscape where the HUD lets hearts (the sprite named by symbol) rise: count
 * hearts over durationMs, each drawn at spriteScale and growing up to maxScale, at alphaOfHearts.
 * [start] lets them rise: they set off one after another over the first half of the duration,
 * each rises from the bottom to the top of the area in half the duration while it grows and fades,
 * and at the end the animation is disposed (which takes it off its parent).
 */
class HeartAnimation(val context: LandscapeContext) : Box() {
    var symbol = "Heart"
    var spriteScale = 1f
    var maxScale = 1f
    private var alphaOfHearts = 1f
    private var durationMs = 0L
    private var heartCount = 0
    private val hearts = ArrayList<Heart>()
    private val timer = DelayTimer(FRAME_MS)
    private val tickListener = EventListener<Event> { onTick() }

    private class Heart(val dob: DisplayObject, val startMs: Long, val x: Float)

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

    fun start() {
        val tree = checkNotNull(LandscapeStage.stage.landscapeTextures.landscapeShareTask.spriteTree)
        val lifeMs = durationMs / 2
        for (i in 0 until heartCount) {
            val dob = tree.createDisplayObject(symbol)
            dob.alpha = 0f
            addChild(dob)
            hearts.add(Heart(dob, if (heartCount > 1) i * lifeMs / (heartCount - 1) else 0L, Random.nextFloat() * width))
        }
        timer.onTick.add(tickListener)
        timer.start()
    }

    private fun onTick() {
        val now = timer.tickCount * FRAME_MS
        val lifeMs = durationMs / 2
        for (heart in hearts) {
            val t = if (lifeMs <= 0) 1f else (now - heart.startMs).toFloat() / lifeMs
            val dob = heart.dob
            if (t < 0f || t > 1f) {
                dob.alpha = 0f
                continue
            }
            val scale = spriteScale + (maxScale - spriteScale) * t
            dob.setScale(scale)
            dob.x = heart.x
            dob.y = height * (1 - t)
            dob.alpha = alphaOfHearts * (1 - t)
        }
        if (now >= durationMs) {
            timer.stop()
            timer.onTick.remove(tickListener)
            dispose()
        }
    }

    override fun doDispose() {
        timer.dispose()
        super.doDispose()
    }

    companion object {
        private const val FRAME_MS = 16L
    }
}
