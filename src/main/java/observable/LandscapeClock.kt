package observable

import app.sound.ClockController

/**
 * A landscape's clocks: [ticker] is the frame clock that its animations tick on.
 */
class LandscapeClock(private val context: LandscapeContext) {
    val ticker: ClockController
        get() = context.ticker
}
