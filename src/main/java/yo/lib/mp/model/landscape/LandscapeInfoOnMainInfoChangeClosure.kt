/*
 * Forwards main-info changes to the owner's thread. A sealed copy is taken at event time and
 * applied there through setContent, and the resulting delta is flagged isThreadCopy.
 */
package yo.lib.mp.model.landscape

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

class LandscapeInfoOnMainInfoChangeClosure(
    private val owner: LandscapeInfo,
) : EventListener<Event> {

    override fun onEvent(event: Event?) {
        val delta = (event as DeltaEvent).delta as LandscapeInfoDelta
        // Skipped so that changes which came from a thread copy do not bounce back.
        if (delta.isThreadCopy) return
        // copy the main info and pass the sealed copy to this info's thread
        val info = owner.mainInfo.copy()
        info.seal()
        val threadController = owner.threadController
        if (threadController != null) {
            threadController.post {
                owner.setContent(info)
                owner.delta?.isThreadCopy = true
            }
        }
    }
}
