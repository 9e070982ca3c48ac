/*
 * Wraps a TimeLabel and gives it a width computed from the UI DPI scale, the sound setting and
 * whether devices are loaded. The width is recomputed when the indicator joins the stage. When
 * DebugFlags is enabled, it is also recomputed whenever the sound manager's signal fires.
 */
package app.indicator

import app.common.DebugFlags
import app.ui.ControlWrapper
import app.state.Devices
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.time.Moment
import sound.SoundManager

class TimeIndicator(moment: Moment) : ControlWrapper(TimeLabel(moment)) {
    private var altObject: DisplayContainer? = null
    private var useAlt = false
    private val threadListener = object : EventListener<Any> {
        override fun onEvent(value: Any) {
            threadController.post {
                refreshSize()
            }
        }
    }
    override val displayName = "TimeIndicator"

    init {
        name = "timeIndicator"
    }

    override val displayObject: DisplayObject?
        get() {
            val defaultObject = defaultObject
            val alt = altObject
            return if (useAlt) alt else defaultObject
        }

    /**
     * Assigning the same object again does nothing; a new one invalidates the layout.
     */
    fun setAltObject(value: DisplayContainer?) {
        if (altObject == value) return
        altObject = value
        invalidateLayout()
    }

    protected override fun doStageAdded() {
        super.doStageAdded()
        if (DebugFlags.enabled) { SoundManager.getSignal().add(threadListener) }
        refreshSize()
    }

    protected override fun doStageRemoved() {
        // Removal happens before super, the reverse of the order used in doStageAdded.
        if (DebugFlags.enabled) { SoundManager.getSignal().remove(threadListener) }
        super.doStageRemoved()
    }

    fun getTimeLabel(): TimeLabel {
        // The cast holds as long as uiControl is the TimeLabel given to the constructor.
        return uiControl as TimeLabel
    }

    /**
     * For example, a scale of 2 gives 200, sound disabled adds 40 to make 240, and unloaded
     * devices multiply that by 1.5 to give 360. The result is rounded up. Only the first call that
     * finds devices unloaded triggers Devices.load().
     */
    private fun refreshSize() {
        val scale = requireStage().uiManager.dpiScale
        var w = 100 * scale
        if (!SoundManager.getSettings().isSoundEnabled()) {
            w += 20 * scale
        }
        if (!Devices.isLoaded()) {
            Devices.load()
            w *= 1.5.toFloat()
        }
        setSize(Math.ceil(w.toDouble()).toFloat(), Float.NaN)
    }

    companion object {
    }
}
