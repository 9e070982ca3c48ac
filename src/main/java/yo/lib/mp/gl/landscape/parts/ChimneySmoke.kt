/*
 * Puts a smoke effect on a landscape chimney and turns it on and off by local time of day. doStart
 * builds a random stove schedule with three on/off windows, a LocalTimeMonitor over it and the
 * TemperatureSmoke. doAttach then adds the smoke to the container, listens for monitor state
 * changes and pushes wind, temperature and light into the smoke. Every state change, play change
 * or context change ends in updatePlayState, which starts or stops the smoke only when the wanted
 * state differs from the current one. doStart must run before doAttach, since smoke and
 * fireMonitor are lateinit.
 */
package yo.lib.mp.gl.landscape.parts

import java.util.ArrayList
import app.common.DebugFlags
import app.random.RandomUtil
import app.sound.LocalTimeEvent
import app.sound.LocalTimeMonitor
import app.smoke.TemperatureSmoke
import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapePart

class ChimneySmoke(distance: Float, name: String = "smoke") : LandscapePart(name) {
    private var positionX = 0f
    private var positionY = 0f
    /**
     * Built once and then kept, so a later doStart reuses the same schedule instead of drawing new
     * hours.
     */
    private var events = null as MutableList<LocalTimeEvent>?
    lateinit var smoke: TemperatureSmoke
    private lateinit var fireMonitor: LocalTimeMonitor

    init {
        this.distance = distance
    }

    private val playListener = object : EventListener<LocalTimeEvent> {
        override fun onEvent(value: LocalTimeEvent) {
            updatePlayState()
        }
    }

    private val isFireOn: Boolean
        get() {
            // && binds tighter than ||, so the monitor's "on" state counts only while playing, but
            // forceFireOn or the debug flag turn the fire on regardless.
            return isPlay && fireMonitor.currentStateName == "on" || forceFireOn || DebugFlags.debug
        }

    private fun createEvents() {
        val result = ArrayList<LocalTimeEvent>()
        val stoveOnHour = RandomUtil.randomBetween(7f, 9f)
        // Each off time is at least half an hour after its on time; e.g. on at 8.2 gives an off
        // time somewhere from 8.7 to 10.
        val stoveOffHour = RandomUtil.randomBetween(stoveOnHour + 0.5f, 10f)
        result.add(LocalTimeEvent(stoveOnHour, "on"))
        result.add(LocalTimeEvent(stoveOffHour, "off"))

        val stoveOnHour2 = RandomUtil.randomBetween(13f, 15f)
        val stoveOffHour2 = RandomUtil.randomBetween(stoveOnHour2 + 0.5f, 16f)
        result.add(LocalTimeEvent(stoveOnHour2, "on"))
        result.add(LocalTimeEvent(stoveOffHour2, "off"))

        val stoveOnHour3 = RandomUtil.randomBetween(17f, 21f)
        val stoveOffHour3 = RandomUtil.randomBetween(stoveOnHour3 + 0.5f, 23f)
        result.add(LocalTimeEvent(stoveOnHour3, "on"))
        result.add(LocalTimeEvent(stoveOffHour3, "off"))
        events = result
    }

    private fun updatePlayState() {
        val isFireOn = isFireOn
        // Returns when nothing changes, so puffs are not recycled or populated a second time.
        if (smoke.play == isFireOn) return
        if (!isFireOn) {
            smoke.recycleAllPuffs()
        }
        if (isFireOn) {
            smoke.populate()
        }
        smoke.play = isFireOn
    }


    private fun update() {
        var wind = context.windSpeed
        // NaN wind counts as calm and NaN temperature as 10 degrees, so the smoke always gets a
        // number.
        if (wind.isNaN()) wind = 0f
        var temperature = context.weather.temperature.value
        if (temperature.isNaN()) temperature = 10f
        if (forceFireOn) {
            temperature = -20f
        }
        smoke.temperature = temperature
        updateLight()
        // Writes windSpeed only when it differs from the smoke's current target value.
        if (smoke.targetWindSpeed != wind) {
            smoke.windSpeed = wind
        }
        updatePlayState()
    }

    private fun updateLight() {
        val colorTransform = smoke.requestColorTransform()
        LandscapeContext.applyDistanceColor(context, colorTransform, distance)
        smoke.applyColorTransform()
    }

    override fun doAttach() {
        container.addChild(smoke)
        fireMonitor.onStateChange.add(playListener)
        update()
    }

    override fun doDetach() {
        container.removeChild(smoke)
        fireMonitor.onStateChange.remove(playListener)
    }

    override fun doDispose() {
        // Without doStart, fireMonitor and smoke were never set, so there is nothing to dispose.
        if (!isStarted) return
        fireMonitor.dispose()
        smoke.dispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        // Model or sky changes reread wind, temperature and play state; light-only changes just
        // recolor.
        if (delta.model || delta.sky) {
            update()
        } else if (delta.light) {
            updateLight()
        }
    }

    override fun doStart() {
        if (events == null) {
            createEvents()
        }
        fireMonitor = LocalTimeMonitor()
        fireMonitor.setStates(events!!)
        fireMonitor.setMoment(context.moment)
        val smoke = TemperatureSmoke(checkNotNull(stage.landscapeTextures.landscapeShareTask.spriteTree).requireTextures("Puff2"))
        // Starts stopped so that the first updatePlayState decides whether to populate puffs.
        smoke.play = false
        val vectorScale = vectorScale
        smoke.x = positionX * vectorScale
        smoke.y = positionY * vectorScale
        this.smoke = smoke
    }

    fun setPosition(x: Float, y: Float) {
        positionX = x
        positionY = y
        if (isAttached) {
            this.smoke.x = x
            this.smoke.y = y
        }
    }

    override fun doPlay(play: Boolean) {
        updatePlayState()
    }

    companion object {
        private var forceFireOn = false
        fun spawn(parent: LandscapePart, x: Float, y: Float, distance: Float) {
            // No smoke is created while the landscape is in edit mode.
            if (Landscape.editMode.isEnabled) return
            val body = ChimneySmoke(distance)
            body.setPosition(x, y)
            parent.add(body)
        }
    }

}
