/*
 * BulbGroup turns every child of a container into a Bulb and animates those bulbs from a shared
 * clock. The container is shown only when the decor controller reports garlands as visible and the
 * light state is ready. The clock listener is registered only while the group is visible, playing
 * and in style 1 or 4. Styles 2 and 3 pin time to 0, so their bulbs stay steadily lit. The caller
 * sets style, scale and contrast before the first update, because bulbs are built once and keep
 * what they read then.
 */
package sky.light

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.sound.ClockController
import app.town.seasonal.SeasonalDecorController
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayContainer
import kotlin.math.floor

/**
 * Group of garland bulbs.
 */
class BulbGroup(
    private val parent: DisplayContainer,
    private val ticker: ClockController
) {
    private var skyState: SeasonalDecorController? = null
    private var playing = false
    private var visibleNow = false
    private var listening = false
    private var ready = false

    private var bulbs: MutableList<Bulb>? = null
    /**
     * This is milliseconds divided by the debug density, minus startTime. Bulbs read it through
     * their host reference.
     */
    var time = 0L
    private var startTime = 0L
    /**
     * The wave period, in the same units as time.
     */
    var phase = 3500f
    var intensity = 1f
    var speed = 1f
    private var scale = 1f
    var threshold = 0.5f
    var contrast = 0.6f
    private var style = 1

    private val stateListener: EventListener<Any> =
        EventListener { applyState() }

    /**
     * As a further guard against animation in the static styles 2 and 3, the listener ignores
     * ticks in those styles even if it is registered.
     */
    private val tickListener: EventListener<Event> =
        EventListener {
            if (style == 3 || style == 2) return@EventListener
            computeTime()
            updateBulbs()
        }

    init {
        parent.isVisible = false
        parent.isInteractive = false
    }

    private fun createBulb(dob: DisplayObject): Bulb =
        Bulb(this, dob, pickColor()).also {
            it.setScale(scale)
            dob.isVisible = true
        }

    private fun pickColor(): Int {
        // The random fraction is scaled by the palette size and floored. For example, 0.5 gives
        // index 3. The index is used only in styles 1 and 3.
        val index = floor(COLORS.size.toFloat() * RandomSource.nextFloat()).toInt()
        return when (style) {
            1, 3 -> COLORS[index]
            4, 2 -> 0xffffff
            else -> {
                Log2.logSevere("unexpected style value, style=$style")
                0xffffff
            }
        }
    }


    private fun updateBulbs() {
        // With time at 0, each Bulb takes a wave of 1, which gives alpha equal to intensity
        // whatever the threshold is.
        if (style == 3 || style == 2) time = 0L
        var bulbs = bulbs
        // Bulbs are built once, on the first update, from the children present then; each child
        // must be a DisplayContainer.
        if (bulbs == null) {
            bulbs = ArrayList()
            for (index in 0 until parent.children.size) {
                val child = parent.getChildAt(index) as DisplayContainer
                child.isVisible = true
                bulbs.add(createBulb(child))
            }
            this.bulbs = bulbs
        }
        val bulbList = bulbs
        for (index in bulbList.indices) {
            bulbList[index].advance()
        }
    }

    private fun updateTicking() {
        // The listening flag mirrors the registration state, so the listener is never added twice
        // or removed when it is absent. Calling setStyle does not re-run this check.
        val shouldTick = visibleNow && playing && (style == 1 || style == 4)
        if (listening == shouldTick) return
        listening = shouldTick
        if (shouldTick) {
            ticker.onTick.addListener(tickListener)
        } else {
            ticker.onTick.removeListener(tickListener)
        }
    }

    private fun applyState() {
        // The decor controller must already be attached. The state change below runs only when
        // visibility actually flips.
        val sky = checkNotNull(skyState)
        val shouldShow = ready && sky.isGarlandsVisible()
        if (visibleNow == shouldShow) return
        visibleNow = shouldShow
        parent.isVisible = visibleNow
        if (visibleNow) {
            // Time is refreshed before bulbs are updated, so a group that becomes visible shows
            // current brightness even when no clock ticks arrive.
            computeTime()
            updateBulbs()
        }
        updateTicking()
    }

    private fun computeTime() {
        // For example, 7000 ms at density 2 gives time 3500. With the default phase of 3500, that
        // is one full wave.
        time = (App.timeMillis.toDouble() / DebugFlags.density - startTime.toDouble()).toLong()
    }

    fun detach() {
        attach(null)
        // The tick listener is removed directly here because attach does not touch the listening
        // flag.
        ticker.onTick.removeListener(tickListener)
    }

    fun attach(controller: SeasonalDecorController?) {
        // If a controller is already set, its listener is removed and the method returns without
        // storing the new controller.
        skyState?.let {
            it.garlandsVisibleChanged.removeListener(stateListener)
            return
        }
        skyState = controller
        controller?.garlandsVisibleChanged?.addListener(stateListener)
        applyState()
    }

    fun setPlaying(value: Boolean) {
        if (playing == value) return
        playing = value
        updateTicking()
    }

    fun setColorTransform(colorTransform: FloatArray, readyState: Boolean) {
        parent.setColorTransform(colorTransform)
        // Readiness gates visibility together with the decor controller's flag.
        ready = readyState
        applyState()
    }

    fun setStyle(value: Int) {
        // The style is only stored here. Ticking is re-evaluated on the next play or visibility
        // change.
        style = value
    }

    fun setScale(value: Float) {
        // The scale is read only when bulbs are created, so it must be set before they first
        // appear.
        scale = value
    }

    /*
     * A fir spray's garland (FirSpray) calls these names.
     */
    fun setNewYearMonitor(controller: SeasonalDecorController?) = attach(controller)

    fun setPlay(value: Boolean) = setPlaying(value)

    fun updateLight(colorTransform: FloatArray, readyState: Boolean) = setColorTransform(colorTransform, readyState)

    fun dispose() = detach()

    companion object {
        private val COLORS = intArrayOf(
            0xffffff,
            0xfff600,
            0x0091ff,
            0x42ff61,
            0xffa422,
            0xff3434
        )
    }
}
