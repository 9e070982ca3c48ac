/*
 * Checks how runSegments interleaves its steps with callbacks keyed by step index.
 */
package app.timeline

import org.junit.Assert.assertEquals
import org.junit.Test

class SegmentRunnerTest {

    @Test
    fun callbacksRunAfterTheirStepInIndexOrderAndOutOfRangeOnesAreSkipped() {
        val seen = mutableListOf<String>()
        val steps: List<(CommentEditFragment) -> Unit> = List(10) { i -> { _ -> seen.add("$i") } }
        val timeline = CommentEditFragment.CommentsViewModel(steps)

        // Steps 1 to 7 run, since the end index 8 is excluded. Callbacks 2 and 5 follow their
        // steps though they are given out of order, and 9 lies outside the range so it never runs.
        timeline.runSegments(
            CommentEditFragment(), 1, 8,
            Callback(5) { seen.add("at5") },
            Callback(2) { seen.add("at2") },
            Callback(9) { seen.add("at9") },
        )

        assertEquals(listOf("1", "2", "at2", "3", "4", "5", "at5", "6", "7"), seen)
    }
}
