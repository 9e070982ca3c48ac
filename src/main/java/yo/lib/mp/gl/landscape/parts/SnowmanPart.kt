/*
 * Shows a snowman in the landscape that grows through December and blinks while awake. isReady
 * admits it only in winter with snow enabled. createSprite then sets up a sleep/wake
 * LocalTimeMonitor, the eye players and the listeners, and releaseSprite removes those listeners.
 * Each update sets body part visibility from a level of 1 to 7, recolors for distance and snow,
 * and starts or stops the blink timer. Each blink tick restarts both eye clips once and
 * reschedules itself after a random delay, and the sleep state stops blinking.
 */
package yo.lib.mp.gl.landscape.parts

import java.util.ArrayList
import kotlin.math.max
import kotlin.math.min
import app.common.DebugFlags
import app.random.RandomUtil
import app.sound.DateParser
import app.sound.DelayTimer
import app.sound.LocalTimeEvent
import app.sound.LocalTimeMonitor
import app.sound.TimeFormat
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.MovieClip
import rs.lib.mp.pixi.SpriteTree
import rs.lib.mp.pixi.MovieClipPlayer
import yo.lib.mp.gl.landscape.core.PreloadSprite

class SnowmanPart(sourceVariant: String, parentName: String? = null, ) : PreloadSprite("landscape/share/snowman", sourceVariant, parentName) {
    private val blinkTimer: DelayTimer = DelayTimer(1000, 1)
    private lateinit var sleepMonitor: LocalTimeMonitor
    private var leftEyeBlink: MovieClipPlayer? = null
    private var rightEyeBlink: MovieClipPlayer? = null
    private val blinkListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            // The eye players exist only after createSprite; without them the tick just
            // reschedules.
            val leftEyePlayer = leftEyeBlink
            if (leftEyePlayer != null) {
                leftEyePlayer.seekToStart()
                // Plays from the start up to frame 11 once, with no looping.
                leftEyePlayer.setEndFrame(11)
                leftEyePlayer.setPlaying(true)
                leftEyePlayer.setLoop(false)
                val rightEyePlayer = checkNotNull(rightEyeBlink)
                rightEyePlayer.seekToStart()
                rightEyePlayer.setEndFrame(11)
                rightEyePlayer.setPlaying(true)
                rightEyePlayer.setLoop(false)
            }
            scheduleBlink()
        }
    }
    private val sleepListener = object : EventListener<LocalTimeEvent> {
        override fun onEvent(value: LocalTimeEvent) {
            updateSleepState()
        }
    }

    init {
        this.distance = 20f
    }

    private fun scheduleBlink() {
        // The next blink comes between 1.5 and 4 seconds later.
        val delay = RandomUtil.randomBetween(1500f, 4000f).toLong()
        blinkTimer.setDelay(delay)
        blinkTimer.start()
        blinkTimer.start()
    }

    private fun updateSleepState() {
        val isSleep = sleepMonitor.currentStateName == "sleep"
        val leftEyePlayer = leftEyeBlink
        val rightEyePlayer = rightEyeBlink
        if (leftEyePlayer != null && rightEyePlayer != null) {
            if (isSleep) {
                // While asleep, both eyes hold frame 11, the frame each blink ends on, and the
                // timer stops.
                leftEyePlayer.clip.gotoFrame(11)
                leftEyePlayer.setPlaying(false)
                rightEyePlayer.clip.gotoFrame(11)
                rightEyePlayer.setPlaying(false)
                blinkTimer.stop()
            } else {
                leftEyePlayer.seekToStart()
                rightEyePlayer.seekToStart()
                if (!blinkTimer.isRunning()) {
                    blinkTimer.start()
                }
            }
        } else {
            blinkTimer.stop()
        }
    }

    private fun updateBodyVisibility() {
        val clock = context.moment
        val time = clock.getTime()
        val month = TimeFormat.monthOf(time)
        // six days
        val melt = 6 * 24 * 60 * 60 * 1000L
        // monthOf is treated as zero-based here, so this branch runs only in December; every other
        // month shows the full snowman.
        val level = if (month + 1 == 12) {
            val tz = clock.getTimeZone()
            var snowmanEndDate = DateParser.getNow()
            snowmanEndDate.clear()
            // Converts the hour offset to milliseconds; e.g. tz 3 gives 10800000.
            snowmanEndDate.timeZone = java.util.SimpleTimeZone((tz * 3600000).toInt(), "local")
            // Fields 2 and 5 of java.util.Calendar are the month and the day of month, so with
            // zero-based month 11 this sets 24 December.
            snowmanEndDate.set(2, 11)
            snowmanEndDate.set(5, 24)
            if (forceFullSnowman || DebugFlags.debug) {
                // Forced or debug mode takes the calendar of the current moment without clear(),
                // so the year and time of day stay those of now.
                snowmanEndDate = DateParser.getNow()
                snowmanEndDate.set(2, 11)
                snowmanEndDate.set(5, 24)
            }
            // Level counts the days since six days before 24 December, plus one. On 19
            // December the level is 2, and on the 24th or later it reaches the cap. The value is
            // clamped to the range 1 to 7.
            1 + TimeFormat.daysBetween(time, snowmanEndDate.timeInMillis - melt)
        } else {
            7
        }.toInt()
        // Parts show cumulatively. E.g. level 4 shows button2, the head, button1 and button3,
        // while the eyes, smile, hands, nose and hat stay hidden.
        val shownLevel = min(7, max(1, if (forceFullSnowman) 7 else level));
        val snowman = checkNotNull(sprite)
        val head = snowman.getChildByName("head") as DisplayContainer
        snowman.getChildByName("button2").setVisible(shownLevel >= 2)
        head.setVisible(shownLevel >= 3)
        snowman.getChildByName("button1").setVisible(shownLevel >= 3)
        snowman.getChildByName("button3").setVisible(shownLevel >= 4)
        head.getChildByName("leftEye").setVisible(shownLevel >= 5)
        head.getChildByName("rightEye").setVisible(shownLevel >= 5)
        head.getChildByName("smile").setVisible(shownLevel >= 5)
        snowman.getChildByName("leftHand").setVisible(shownLevel >= 5)
        snowman.getChildByName("rightHand").setVisible(shownLevel >= 5)
        head.getChildByName("nose").setVisible(shownLevel >= 6)
        snowman.getChildByName("hat").setVisible(shownLevel >= 7)
        // Resyncs the eyes with the sleep state after the visibility changes.
        updateSleepState()
    }

    private fun updateBlinkState() {
        // Returning here means sleepMonitor is read only once a sprite exists.
        if (sprite == null) return
        val isSleep = sleepMonitor.currentStateName == "sleep"
        if (isPlay && sprite != null && !isSleep) {
            blinkTimer.start()
        } else {
            blinkTimer.stop()
        }
    }

    private fun update() {
        if (sprite == null) return
        updateBodyVisibility()
        updateLight()
        updateBlinkState()
    }

    private fun updateLight() {
        val snowman = sprite ?: return
        this.setDistanceColorTransform(snowman, distance, "snow")
    }

    override fun doDispose() {
        // createSprite may never have run, in which case sleepMonitor is unset.
        if (::sleepMonitor.isInitialized) sleepMonitor.dispose()
        leftEyeBlink?.dispose()
        leftEyeBlink = null
        rightEyeBlink?.dispose()
        rightEyeBlink = null
        super.doDispose()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.model || delta.season) {
            // Model or season changes can change isReady, so the attached state is re-evaluated
            // before recoloring.
            updateAttached()
            updateLight()
        } else if (sprite == null) {
            return
        } else if (delta.light) {
            updateLight()
        }
    }

    override fun releaseSprite() {
        blinkTimer.onTick.remove(blinkListener)
        blinkTimer.stop()
        // Undoes the registrations made in createSprite and reads sleepMonitor, so createSprite
        // must have run first.
        sleepMonitor.onStateChange.remove(sleepListener)
        context.weather.snowChange.remove(onSnowUpdate)
    }

    override fun createSprite(spriteTree: SpriteTree): DisplayContainer {
        val snowman = spriteTree.findDob("Snowman") as DisplayContainer
        val sleepMonitor = LocalTimeMonitor(context.moment)
        val events = ArrayList<LocalTimeEvent>()
        events.add(LocalTimeEvent(20f, "sleep"))
        // Hours of local time: the state becomes sleep at 20 and wake at 9.
        events.add(LocalTimeEvent(9f, "wake"))
        sleepMonitor.setStates(events)
        this.sleepMonitor = sleepMonitor
        context.weather.snowChange.add(onSnowUpdate)
        snowman.scaleX = scale
        snowman.scaleY = scale
        blinkTimer.onTick.add(blinkListener)
        sleepMonitor.onStateChange.add(sleepListener)
        val head = snowman.getChildByName("head") as DisplayContainer
        val leftEyeClip = head.getChildByName("leftEye") as MovieClip
        val rightEyeClip = head.getChildByName("rightEye") as MovieClip
        // E.g. an fpsScale of 2 gives 15 frames per second.
        val eyesFps = (30 / DebugFlags.fpsScale).toInt()
        val leftEyeBlinkPlayer = MovieClipPlayer(leftEyeClip)
        leftEyeBlinkPlayer.setFps(eyesFps)
        leftEyeBlink = leftEyeBlinkPlayer
        val rightEyeBlinkPlayer = MovieClipPlayer(rightEyeClip)
        rightEyeBlinkPlayer.setFps(eyesFps)
        rightEyeBlink = rightEyeBlinkPlayer
        return snowman
    }

    override fun isReady(): Boolean {
        // The snowman appears only while attached, in winter and with snow enabled.
        return  isAttached && context.day.seasonId == "winter" && context.weather.isSnowEnabled
    }

    override fun onSpriteAttached() {
        update()
    }

    override fun doPlay(play: Boolean) {
        updateBlinkState()
    }

    private val onSnowUpdate = object : EventListener<Any> {
        override fun onEvent(value: Any) {
            // Snow toggles change isReady, so the attachment is re-evaluated.
            updateAttached()
        }
    }

    companion object {
        private var forceFullSnowman = false

        fun setForceFullSnowman(value: Boolean) {
            forceFullSnowman = value
        }

        /** Forces the full snowman on or off (the station promo turns it off when it ends). */
        @JvmStatic
        fun setEnabled(value: Boolean) = setForceFullSnowman(value)
    }
}
