/*
 * A listener that calls removeAll during dispatch stops the second listener in that dispatch and
 * leaves nothing to hear "b".
 */
package app.event

import org.junit.Assert.assertEquals
import org.junit.Test
import rs.lib.mp.event.EventListener

class EventTest {
    @Test
    fun aListenerThatRemovesAllWhileTheEventDispatchesEndsTheDispatch() {
        val event = Event<String>()
        val heard = ArrayList<String>()
        event.add(EventListener { heard.add("first $it"); event.removeAll() })
        event.add(EventListener { heard.add("second $it") })
        event.dispatch("a")
        event.dispatch("b")
        assertEquals(listOf("first a"), heard)
    }
}
