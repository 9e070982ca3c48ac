/*
 * Each test records which listeners ran, in order, and compares that list.
 */
package rs.lib.mp.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Listeners that dispatch, remove or clear while a signal dispatches. */
class SignalTest {
    @Test
    fun aRemovalAfterANestedDispatchWaitsForTheOuterRound() {
        val signal = Signal<Int>()
        val heard = ArrayList<String>()
        val c = EventListener<Int> { heard.add("c$it") }
        signal.add(EventListener { if (it == 1) signal.dispatch(2) })
        signal.add(EventListener { heard.add("b$it"); if (it == 1) signal.remove(c) })
        signal.add(c)
        signal.add(EventListener { heard.add("d$it") })
        signal.dispatch(1)
        // The first listener's nested dispatch(2) runs b, c and d before the outer round reaches
        // b. There b removes c, so the outer round skips c and goes on to d.
        assertEquals(listOf("b2", "c2", "d2", "b1", "d1"), heard)
        assertFalse(signal.has(c))
    }

    @Test
    fun clearingDuringADispatchSkipsTheRestOfTheRound() {
        val signal = Signal<Int>()
        val heard = ArrayList<String>()
        signal.add(EventListener { heard.add("a"); signal.clear() })
        signal.add(EventListener { heard.add("b") })
        signal.dispatch(1)
        // b never runs, because a cleared the signal earlier in the same round.
        assertEquals(listOf("a"), heard)
        assertFalse(signal.hasListeners())
    }
}
