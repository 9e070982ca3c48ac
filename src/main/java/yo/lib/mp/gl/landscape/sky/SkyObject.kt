package yo.lib.mp.gl.landscape.sky

import app.theme.SkyModel
import observable.LandscapeContext
import rs.lib.mp.gl.display.Box
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import sky.Sky
import yo.lib.mp.gl.landscape.core.ContentBox

/**
 * A thing drawn in the sky (sun, moon, clouds, rainbow, planes, lightning). While on the stage it
 * hears each change of the sky model through [onSkyModelDelta].
 */
open class SkyObject(@JvmField val sky: Sky) : ContentBox(sky.context) {
    val skyModel: SkyModel
        @JvmName("skyModelValue") get() = sky.skyModel

    fun getSkyModel(): SkyModel = sky.skyModel

    /** The sky that holds this object. */
    val host: Sky
        get() = sky

    /** The property form of [getLandscapeContext]. */
    @get:JvmName("landscapeContextValue")
    val landscapeContext: LandscapeContext
        get() = context

    // Property forms of the sky model's getters, as sky objects read them (the model's fields stay private).
    protected val SkyModel.whiteAlpha: Float get() = getWhiteAlpha()
    protected val SkyModel.dayColor: Int get() = getDayColor()
    protected val SkyModel.nightColor: Int get() = getNightColor()
    protected val SkyModel.sunSize: Float get() = getSunSize()
    protected val SkyModel.height: Float get() = getHeight()
    protected val SkyModel.scaleValue: Float get() = getScaleValue()
    protected val SkyModel.sunAngleOverrideValue: Float get() = getSunAngleOverrideValue()

    /** The property form of [Box.isContentVisible]. */
    protected val Box.isContentVisible: Boolean get() = isContentVisible()

    private val onSkyModelChange = EventListener<DeltaEvent> { onSkyModelDelta(it as DeltaEvent) }

    override fun doStageAdded() {
        super.doStageAdded()
        skyModel.onChanged.addListener(onSkyModelChange)
    }

    override fun doStageRemoved() {
        skyModel.onChanged.removeListener(onSkyModelChange)
        super.doStageRemoved()
    }

    /**
     * The event's delta is the sky model's delta.
     */
    protected open fun onSkyModelDelta(e: DeltaEvent) {
        // to override
    }
}
