/*
 * Animates a FlagPart's flag up its pole. start puts the flag at bottomY and subscribes to the
 * context ticker. Each tick raises riseY by 50 vector pixels per second scaled by vectorScale,
 * clamps it at topY and then unsubscribes. dispose stops a rise that is still running, and
 * host.flag must stay non-null meanwhile.
 */
package yo.lib.gl.effects.flag

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class FlagRiseController(private val host: FlagPart) {

    private var isStarted = false
    private var riseY = 0f

    private val onTick = EventListener<Event> {
        val frameDelta = host.context.ticker.delayTime
        val flag = checkNotNull(host.flag)
        // At scale 1, a delta of 20 moves the flag up 20/1000 * 50 = 1 pixel.
        val y = frameDelta / 1000f * RISE_SPEED_VECTOR_PIXELS_PER_SECOND * host.vectorScale
        riseY -= y
        val ready = riseY < host.topY
        if (ready) {
            riseY = host.topY.toFloat()
        }
        flag.y = riseY
        if (ready) {
            finish()
        }
    }

    private fun finish() {
        isStarted = false
        host.context.ticker.onTick.remove(onTick)
    }

    fun dispose() {
        if (isStarted) finish()
    }

    fun start() {
        isStarted = true
        riseY = host.bottomY.toFloat()
        val flag = checkNotNull(host.flag)
        flag.y = host.bottomY.toFloat()
        host.context.ticker.onTick.add(onTick)
    }

    companion object {
        private const val RISE_SPEED_VECTOR_PIXELS_PER_SECOND = 50f
    }
}
