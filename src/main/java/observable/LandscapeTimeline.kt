package observable

import app.sound.ClockController

/**
 * The time line of a landscape as its animations read it: the frame clock of its renderer.
 */
class LandscapeTimeline(private val context: LandscapeContext) {
    val clock: ClockController
        get() = context.ticker
}
