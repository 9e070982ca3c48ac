/*
 * Plays a cloud animation over a cloud's sprite for about half a minute and then removes itself. A
 * DelayTimer drives animate, which scales, sways and bobs the clip and calls updateLight to
 * cross-fade between the clip and the cloud's own sprite. When the fade-out ends, updateLight
 * disposes this object and doDispose clears cloud.cloudSprite so the spawner can reuse that cloud.
 */
package landscape.clouds

import color.ColorTransformUtil
import app.common.App
import app.diagnostics.CrashReporter
import app.sound.DelayTimer
import app.util.FloatMath as MathUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MovieClip

class CloudSprite(
    private val cloud: Cloud,
    val clipSet: MovieClip
) : DisplayContainer() {
    private val colorTransform = ColorTransformUtil.identity()
    private val fadeInTimeMs = 2000L
    private val fadeOutTimeMs = 2000L
    private val fadeOutStartMs = 30000f
    /**
     * Ticks every 1000 / 15 = 66 ms, roughly 15 times a second.
     */
    private val frameTimer: DelayTimer = DelayTimer(1000 / 15L)
    /**
     * Stays -1 until the first tick, so updateLight treats a fresh sprite as fading in.
     */
    private var elapsedMs = -1L

    private val timerListener: EventListener<Event> = EventListener(this::timerHandler)

    private fun animate() {
        if (isDisposed) return
        elapsedMs = App.timeMs() - startTime
        updateLight()
        // Scale follows the cloud sprite's height, with a negative sign mirroring a flipped axis;
        // a 100-high clip on a 300-high sprite gets scale 3.
        var sx = if (flipX) -1F else 1F
        var sy = if (flipY) -1F else 1F
        val sf = cloud.sprite.height / clipHeight
        sx *= sf
        sy *= sf
        scaleX = sx
        scaleY = sy
        pivotX = clipWidth / 2
        pivotY = clipHeight / 2
        val x = this.clipWidth / 2f
        val y = clipHeight / 2f
        // Sways by up to swayAmplitude degrees along a sine of elapsed seconds, converted to
        // radians, while y bobs 2 units around the clip's center.
        rotation =
            ((Math.sin((elapsedMs / 1000f).toDouble()) * swayAmplitude).toFloat() * Math.PI / 180f).toFloat()
        val rotY = y + (2f * Math.sin((elapsedMs * 2f / 1000f).toDouble())).toFloat()
        this.x = x
        this.y = rotY
    }

    private fun timerHandler(e: Event) {
        animate()
    }

    private val clipWidth: Float
    private val clipHeight: Float
    private var swayAmplitude: Float
    private var startTime: Long
    var flipX = false
    private var flipY = false

    init {
        frameTimer.event.add(timerListener)
        addChild(clipSet)
        // Dividing out the clip's current scale gives its unscaled size.
        clipWidth = clipSet.width / clipSet.scaleX
        clipHeight = clipSet.height / clipSet.scaleY
        var speed = cloud.speed
        // Speeds below 40, negative ones included, are raised to 40, so the sway is at least 2
        // degrees; speed 100 gives 5.
        if (speed < 40f) speed = 40f
        swayAmplitude = speed / 20
        frameTimer.start()
        startTime = App.timeMs()
    }

    override fun doDispose() {
        frameTimer.stop()
        frameTimer.event.remove(timerListener)
        cloud.cloudSprite = null
    }

    fun updateLight() {
        // Over the first 2000 ms the clip's alpha rises from 0 to 1 while the cloud's own sprite
        // fades out.
        if (elapsedMs < fadeInTimeMs) {
            clipSet.isVisible = true
            val alpha = MathUtil.mapRange(elapsedMs.toFloat(), 0f, fadeInTimeMs.toFloat(), 0f, 1f)
            clipSet.alpha = alpha
            cloud.sprite.alpha = 1 - alpha
        } else if (elapsedMs > fadeOutStartMs) {
            // At 31000 ms, t is 1000, so clip and sprite both sit at alpha 0.5; once t reaches
            // 2000 the sprite is restored and this object disposed.
            val t = elapsedMs - fadeOutStartMs
            if (t < fadeOutTimeMs) {
                val alpha = MathUtil.mapRange(t, 0f, fadeOutTimeMs.toFloat(), 0f, 1f)
                clipSet.alpha = 1 - alpha
                cloud.sprite.alpha = alpha
            } else {
                cloud.sprite.alpha = 1f
                val isDisposed = isDisposed
                CrashReporter.setBooleanKey("disposed", isDisposed)
                if (!isDisposed) {
                    dispose()
                }
            }
        } else {
            clipSet.colorTransform = colorTransform
            cloud.sprite.alpha = 0f
        }
    }
}
