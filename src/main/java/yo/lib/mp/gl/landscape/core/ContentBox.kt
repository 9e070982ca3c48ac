package yo.lib.mp.gl.landscape.core

import observable.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box

/**
 * A box of the landscape's display tree that follows its [context]: while it is on the stage,
 * each context change reaches [doContextChange].
 */
open class ContentBox(@JvmField val context: LandscapeContext) : Box() {
    private val onContextChange = EventListener<DeltaEvent> { doContextChange(it as DeltaEvent) }

    fun getLandscapeContext(): LandscapeContext = context

    override fun doStageAdded() {
        super.doStageAdded()
        context.onChange.addListener(onContextChange)
    }

    override fun doStageRemoved() {
        context.onChange.removeListener(onContextChange)
        super.doStageRemoved()
    }

    /**
     * The event's delta is a LandscapeContextDelta.
     */
    protected open fun doContextChange(event: DeltaEvent) {
        // to override
    }
}
