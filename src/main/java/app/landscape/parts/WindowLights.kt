/*
 * Drives a building's lit windows. lights_mc shows only at night outside a sleep period, and while
 * it is shown its windows are randomly switched on or off every 60 to 180 seconds. doStart creates
 * the sleep monitor, midnight ticker and timer, and adds a WindowGlow child. doAttach uses these,
 * so it must run after doStart. The timer event rerolls the windows and reschedules itself. A day
 * change recomputes the sleep period, and a sleep-state change re-evaluates visibility.
 */
package app.landscape.parts

import random.RandomSource
import app.sound.DelayTimer
import app.sound.LocalTimeEvent
import app.sound.LocalTimeMonitor
import app.sound.MidnightTicker
import color.ColorTransformUtil
import observable.LandscapeContextDelta
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayUtils
import yo.lib.mp.gl.landscape.core.LandscapePart

class WindowLights(name: String) : LandscapePart(name) {

    companion object {
        /**
         * updateWindows visits every index here, and each window gets its own 50% roll.
         */
        private val windowGroups = arrayOf(intArrayOf(1), intArrayOf(2), intArrayOf(6), intArrayOf(3, 4, 5))
    }

    private lateinit var switchLightTimer: DelayTimer
    private lateinit var dateChangeMonitor: MidnightTicker
    private lateinit var sleepMonitor: LocalTimeMonitor

    private val sleepUpdateListener = object : EventListener<Any?> {
        override fun onEvent(value: Any?) {
            updateSleepSchedule()
        }
    }


    private val sleepStateListener = object : EventListener<LocalTimeEvent> {
        override fun onEvent(value: LocalTimeEvent) {
            updateLightVisibility()
        }
    }

    private val colorTransform = ColorTransformUtil.create()
    private val lightsChangeListener = object : EventListener<Event> {
        override fun onEvent(value: Event) {
            updateWindows()
            scheduleLightSwitch()
        }
    }


    // Next switch comes after a random delay of 60 to 180 seconds
    private fun scheduleLightSwitch() {
        val baseDelay = 60f
        // nextFloat()*120 lies in [0,120), so the total runs from 60 up to 180 seconds. It is
        // truncated to whole seconds before the ×1000. For example, 0.5 gives 120 and then 120000
        // ms.
        val delay = (baseDelay + RandomSource.random.nextFloat() * 2 * baseDelay).toLong() * 1000
        switchLightTimer.delay = delay
        switchLightTimer.start()
        // This may at once stop the timer just started, if the part is not playing or the lights
        // are hidden.
        updateLightTimer()
    }

    private fun updateWindows() {
        val lights = (dob as DisplayContainer).getChildByName("lights_mc") as DisplayContainer
        for (windowGroup in windowGroups) {
            for (windowIndex in windowGroup) {
                val isNightOn = RandomSource.random.nextFloat() < 0.5
                // The !! throws if any windowN_mc child is missing.
                val window = lights.getChildByNameOrNull("window${windowIndex}_mc")!!
                window.isVisible = isNightOn
            }
        }
    }

    private fun updateSleepSchedule() {
        val start: Float
        val end: Float
        if (context.momentModel.day.isWeekend()) {
            // Weekends sleep from 2:00 to 10:00. Weekdays sleep from 23.5 hours, that is 23:30, to
            // 7:00. The end event's empty name marks the awake state.
            start = 2f
            end = 10f
        } else {
            start = 23.5f
            end = 7f
        }
        sleepMonitor.setStates(
            arrayListOf(
                LocalTimeEvent(start, "sleep"),
                LocalTimeEvent(end, "")
            )
        )
    }

    private fun updateLightTimer() {
        // Uses the OrNull lookup, so a missing lights_mc leaves only isPlay in control of the
        // timer.
        val lights = (dob as DisplayContainer).getChildByNameOrNull("lights_mc") as DisplayContainer?
        var isVisible = isPlay
        if (lights != null) {
            isVisible = isVisible && lights.isVisible
        }
        if (isVisible) {
            switchLightTimer.start()
        } else {
            switchLightTimer.stop()
        }
    }

    private fun updateLightVisibility() {
        val isNight = context.isNight
        val lights = (dob as DisplayContainer).getChildByName("lights_mc") as DisplayContainer
        // Lights show only when it is night and the monitor's current state is not "sleep".
        val isVisible = isNight && sleepMonitor.currentStateName != "sleep"
        if (isVisible != lights.isVisible) {
            lights.isVisible = isVisible
        }
        if (!isVisible) {
            switchLightTimer.stop()
            return
        }
        updateLightTimer()
        // Computes one light transform into the shared colorTransform. Each child is then tinted
        // 0xFFEF7D, combined with it and applied.
        context.computeColorTransform(colorTransform, 700f, "light")
        for (i in 0 until lights.children.size) {
            val child = lights.getChildAt(i)
            val transform = child.requestColorTransform()
            ColorTransformUtil.tint(transform, 0xFFEF7D)
            ColorTransformUtil.concat(transform, colorTransform, transform)
            child.applyColorTransform()
        }
    }

    private fun updateLight() {
        val lightLevel = DistanceLight.getLightName(context)
        val body = container.getChildByName("body_mc")
        setDistanceColorTransform(body, 700f, lightLevel)
        updateLightVisibility()
    }

    override fun doAttach() {
        updateSleepSchedule()
        sleepMonitor.onStateChange.addListener(sleepStateListener)
        dateChangeMonitor.onDayChange.addListener(sleepUpdateListener)
        update()
        updateWindows()
        scheduleLightSwitch()
    }

    override fun doDetach() {
        // Removes only the listeners added in doAttach. The timer listener stays until doDispose.
        sleepMonitor.onStateChange.removeListener(sleepStateListener)
        switchLightTimer.stop()
        dateChangeMonitor.onDayChange.removeListener(sleepUpdateListener)
    }

    override fun doDispose() {
        // Returns early before start, because the lateinit monitors and timer would not yet exist.
        if (!this.isStarted) return
        sleepMonitor.dispose()
        dateChangeMonitor.dispose()
        switchLightTimer.event.removeListener(lightsChangeListener)
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.all) {
            // A full change rerolls the windows before refreshing the light.
            updateWindows()
            update()
            return
        }
        if (delta.light) {
            updateLight()
            return
        }
    }

    override fun doStart() {
        val moment = context.momentModel.moment
        sleepMonitor = LocalTimeMonitor(moment)
        dateChangeMonitor = MidnightTicker(moment)
        switchLightTimer = DelayTimer(1000, 1)
        switchLightTimer.event.addListener(lightsChangeListener)
        val part: LandscapePart = WindowGlow()
        part.vectorX = 153f
        part.vectorY = 0f
        add(part)
    }

    private fun update() {
        updateLight()
    }

    override fun doPlay(play: Boolean) {
        updateLightTimer()
    }
}
