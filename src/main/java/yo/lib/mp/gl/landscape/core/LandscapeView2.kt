/*
 * A Box that listens to the landscape context's change events only while its content is visible,
 * and passes each change to onDelta, which subclasses must override.
 */
package yo.lib.mp.gl.landscape.core

import observable.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.Box

/**
 * Listens to landscape context changes while its content is visible
 */
open class LandscapeView2(protected val landscapeContext: LandscapeContext): Box() {
    private val deltaListener = EventListener<DeltaEvent> { onDelta(it as DeltaEvent) }

    override fun setContentVisible(content: Boolean) {
        // The early return keeps the listener from being added twice or removed when it was never
        // added.
        if (isContentVisible() == content) return
        super.setContentVisible(content)
        if (content) {
            landscapeContext.onChange.add(deltaListener)
        } else {
            landscapeContext.onChange.remove(deltaListener)
        }
    }

    protected open fun onDelta(it: DeltaEvent) {
        throw NullPointerException()
    }

    val landscapeSettings get() = landscapeContext

    override fun isContentVisible(): Boolean {
        return super.isContentVisible()
    }
}
