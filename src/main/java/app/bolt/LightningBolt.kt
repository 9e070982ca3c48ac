/*
 * Times one lightning bolt with a small state machine that runs on a single DelayTimer, and
 * reports each stage through optional callbacks. reset() sets the timer to the bolt's duration and
 * subscribes the listener. Each ticker event then moves the state from 0 to 2 (start delay), from
 * 2 to 3 (end delay, only when a sound name is set) and from 3 to 4, where the sound is played.
 * begin() ends the cycle: it stops the timer, unsubscribes the listener and calls doneCallback.
 * Width, offset, pan and volume are plain stored values.
 */
package app.bolt

import app.sound.DelayTimer
import app.task.SoundPool
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class LightningBolt(width: Float, duration: Long, startDelay: Long, endDelay: Long) {
    companion object {
        /**
         * Shared by all bolts: the first bolt gets id "1", the next "2", and so on.
         */
        private var ourIdSequence = 1L
    }

    abstract class BoltCallback {
        abstract fun onBoltEvent(bolt: LightningBolt)
    }

    private var soundPan = 0f
    private val myWidth: Float

    @JvmField
    var offset = 0f

    private val myUniqueId: String

    private val myStartDelay: Long
    private val myEndDelay: Long

    var startedCallback: BoltCallback? = null
    var stoppingCallback: BoltCallback? = null
    var doneCallback: BoltCallback? = null
    var soundPlayer: SoundPool? = null
    var soundName: String? = null
    private var volume = 0f

    // 0 = before start, 2 = waiting for the start delay, 3 = waiting for the end delay, 4 = finished
    private var myState = 0
    private val myDuration = duration
    private val myTicker = DelayTimer(duration, 1)
    /**
     * Each branch sets the next state before it calls out, so a callback already sees it; for
     * example, isPending is true inside startedCallback.
     */
    private val myListener = EventListener<Event> {
        when (myState) {
            0 -> {
                myState = 2
                startedCallback?.onBoltEvent(this)
                myTicker.setDelay(myStartDelay)
                myTicker.reset()
                myTicker.start()
            }

            2 -> {
                myState = 3
                stoppingCallback?.onBoltEvent(this)
                val soundName = soundName
                // Without a sound name the end delay is skipped and the bolt finishes here, so
                // state 4 and the sound are never reached.
                if (soundName != null) {
                    myTicker.setDelay(myEndDelay)
                    myTicker.reset()
                    myTicker.start()
                } else {
                    begin()
                }
            }

            3 -> {
                myState = 4
                val soundPlayer = soundPlayer
                val soundName = soundName
                if (soundPlayer != null) {
                    // A player with no sound name throws here; with no player the sound is skipped
                    // and the bolt still finishes.
                    if (soundName == null) throw IllegalStateException("Required value was null.")
                    soundPlayer.playSound(soundName, volume, soundPan, 0)
                }
                begin()
            }
        }
    }

    init {
        myUniqueId = ourIdSequence.toString()
        ourIdSequence++
        myWidth = width
        myStartDelay = startDelay
        myEndDelay = endDelay
    }

    /**
     * After this, ticker events no longer reach the bolt; only reset() subscribes the listener
     * again.
     */
    private fun begin() {
        myTicker.stop()
        myTicker.event.remove(myListener)
        if (myState == 2) stoppingCallback?.onBoltEvent(this)
        doneCallback?.onBoltEvent(this)
    }

    /**
     * Starts the ticker without touching the state or subscribing the listener; reset() is what
     * arms a fresh cycle.
     */
    fun start() {
        myTicker.start()
    }

    val isPending: Boolean
        get() = myState == 2

    /** The property form of [getUniqueId]. */
    val uniqueId: String
        @JvmName("uniqueId") get() = myUniqueId

    /** Where the bolt strikes across the sky, -1 (left) to 1 (right): its [offset]. */
    val position: Float
        get() = offset

    fun getUniqueId(): String {
        return myUniqueId
    }

    val width: Float
        get() = myWidth

    fun setSoundPan(soundPan: Float) {
        this.soundPan = soundPan
    }

    fun setSoundVolume(volume: Float) {
        this.volume = volume
    }

    fun getSoundVolume(): Float {
        return volume
    }

    fun getSoundPan(): Float {
        return soundPan
    }

    /**
     * Rewinds to state 0, so the full duration passes before the first transition, even if a cycle
     * is already under way.
     */
    fun reset() {
        myState = 0
        myTicker.event.add(myListener)
        myTicker.setDelay(myDuration)
        myTicker.reset()
        myTicker.start()
    }
}
