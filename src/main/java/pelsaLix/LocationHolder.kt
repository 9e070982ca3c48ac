package pelsaLix

import app.common.App
import app.landscape.stage.LandscapeStage
import app.sound.DelayTimer
import color.ColorTransform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureSprite
import java.util.Date
import kotlin.math.PI
import kotlin.math.sin

/**
 * The shine that runs over the egg badge's egg now and then: the egg drawn again on top of it,
 * lit white, fading in and out once over [SHINE_MS] each time [playing] is set. [time] is when the
 * badge was made.
 */
class LocationHolder(val time: Date) {
    val sprite = TextureSprite(LandscapeStage.instance.uiAtlas.getTexture("egg"))

    private val frameTimer = DelayTimer(16L)
    private var startTime = 0L

    private val frameListener = EventListener<Event> {
        val progress = (App.timeMillis - startTime).toFloat() / SHINE_MS
        if (progress >= 1f) {
            playing = false
        } else {
            showShine(sin(progress * PI).toFloat())
        }
    }

    var playing: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (value) {
                startTime = App.timeMillis
                frameTimer.onTick.add(frameListener)
                frameTimer.start()
            } else {
                frameTimer.stop()
                frameTimer.onTick.remove(frameListener)
                showShine(0f)
            }
        }

    init {
        showShine(0f)
    }

    private fun showShine(value: Float) {
        ColorTransform.fillColor(sprite.requestColorTransform(), 0xffffff, 0, value)
        sprite.applyColorTransform()
        sprite.isVisible = value > 0f
    }

    companion object {
        const val SHINE_MS = 1000L
    }
}
