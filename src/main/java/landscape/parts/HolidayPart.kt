/*
 * Tracks whether the landscape day counts as notable date 1 and calls onActivate or onDeactivate
 * only when that flag flips. The check runs on attach and on full or day context changes.
 */
package landscape.parts

import observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.core.LandscapePart

class HolidayPart : LandscapePart() {
    private var active = false

    private fun refreshNotableState() {
        val shouldBeActive = context.day.isNotableDate(1)
        // An unchanged state returns early, so neither hook fires twice in a row.
        if (active == shouldBeActive) {
            return
        }
        active = shouldBeActive
        if (shouldBeActive) {
            onActivate()
        } else {
            onDeactivate()
        }
    }

    override fun doDetach() {
        // Detaching forces the inactive state, so a later attach activates again if the date is
        // still notable.
        if (active) {
            active = false
            onDeactivate()
        }
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.fullChange || delta.day) {
            refreshNotableState()
        }
    }

    override fun doAttach() {
        refreshNotableState()
    }

    private fun onActivate() {
    }

    private fun onDeactivate() {
    }
}
