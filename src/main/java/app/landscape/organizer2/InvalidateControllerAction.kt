/*
 * A zero-argument callback that invalidates the given weather controller each time it is invoked.
 */
package app.landscape.organizer2

import yo.lib.mp.model.location.moment.MomentWeatherController

internal class InvalidateControllerAction(val controller: MomentWeatherController) : () -> Unit {
    override fun invoke() {
        controller.invalidate()
    }
}
