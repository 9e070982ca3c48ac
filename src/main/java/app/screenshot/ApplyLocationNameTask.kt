/*
 * Sets the location's main name from the shot spec and refreshes the location manager, without
 * changing the locale.
 */
package app.screenshot

import yo.lib.mp.model.location.Location

internal class ApplyLocationNameTask(
    private val location: Location,
    private val shotSpec: ScreenshotManager.ShotSpec,
) : () -> Unit {
    override operator fun invoke() {
        val info = location.mainInfo
        checkNotNull(info)
        val name = shotSpec.cityName
        // A null spec name keeps the current name, whereas ApplyLocaleNameTask resets it.
        if (name != null) {
            info.name = name
        }
        val locationManager = location.locationManager
        locationManager.invalidate()
        locationManager.apply()
    }
}
