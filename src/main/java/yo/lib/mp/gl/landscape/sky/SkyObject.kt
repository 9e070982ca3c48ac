package yo.lib.mp.gl.landscape.sky

import app.theme.SkyModel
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
        get() = sky.skyModel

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
