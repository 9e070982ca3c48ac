/*
 * Spawns and schedules cutters on the parent Sea. On attach, when temperature is known and not
 * below zero, two cutters start at random points along their paths. After that, the timer spawns
 * one cutter at a path end every 5 to 30 seconds, but only while playing and above zero. The
 * special event "w" spawns one immediately. Cutters remove themselves through removeCutter when
 * their motion ends.
 */
package seaside

import app.random.RandomUtil
import app.sound.DelayTimer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.mp.gl.landscape.core.LandscapePart

public class CuttersPart : LandscapePart() {
    private val spawnTimer = DelayTimer(1000L, 1)
    private val timerListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            // The timer must only fire while attached. doDetach unsubscribes and resets it.
            check(isAttached) { "not attached" }
            val cutter = spawnCutter(-1)
            cutter?.startMotion()
            scheduleSpawn()
        }
    } 
    
    
    val sea: Sea get() = parent as Sea
    
    
    /**
     * Adding the cutter attaches it and builds its boat. If no sprite was built, the cutter is
     * removed again and null is returned, so callers use ?.startMotion.
     */
    private fun spawnCutter(i0: Int = -1): Cutter? {
        val index = if (i0 == -1) randomCutterIndex() else i0
        val cutter = Cutter(index)
        add(cutter)
        if (cutter.dob == null) {
            remove(cutter)
            return null
        }
        return cutter
    }
    
    private fun spawnCuttersIfWarm() {
        val temperature = context.weather.temperature.value
        // NaN and negative temperatures skip the initial pair. Exactly zero still spawns them
        // here, although scheduleSpawn below requires above zero.
        if (temperature.isNaN() || temperature < 0) return
        for (i in 0..1) {
            val cutter = spawnCutter()
            cutter?.startMotion(true)
        }
    }
    
    private fun scheduleSpawn() {
        // reschedule next:
        spawnTimer.reset()
        val temperature = context.weather.temperature.value
        // When paused, or when temperature is zero, negative or NaN, the timer stays reset and no
        // further timed spawns happen until the next scheduleSpawn call.
        if (!(isPlay && temperature > 0)) return
        val interval = RandomUtil.randomBetween(5f, 30f)
        // For example, a draw of 12.5 gives a 12500 ms delay.
        val delay = (interval * 1000).toLong()
        spawnTimer.setDelay(delay)
        spawnTimer.start()
        if (isPlay) spawnTimer.start()
    }
    
    override fun doAttach() {
        spawnCuttersIfWarm()
        scheduleSpawn()
        spawnTimer.onTick.add(timerListener)
    }
    
    override fun doDetach() {
        removeAll()
        spawnTimer.onTick.remove(timerListener)
        spawnTimer.reset()
    }
    
    override fun doPlay(play: Boolean) {
        // Whatever this start or stop does, scheduleSpawn then resets the timer and restarts it
        // with a fresh delay only when playing and warm.
        if (play) spawnTimer.start() else spawnTimer.stop()
        scheduleSpawn()
    }
    
    override fun doSpecialEvent(s: String): Boolean {
        if (s == "w") {
            val cutter = spawnCutter(-1)
            cutter?.startMotion()
            return true
        }
        return false
    }
    
    fun removeCutter(p: Cutter) {
        p.dispose()
    }
    
    /**
     * Gives channel 2 for draws below 0.2 (20%), channel 1 for 0.2 to 0.3 (10%), otherwise channel
     * 0 (70%).
     */
    private fun randomCutterIndex(): Int {
        val temp = Math.random().toFloat()
        if (temp < 0.2) return 2
        if (temp < 0.3) return 1
        return 0
    }
}
