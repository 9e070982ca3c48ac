/*
 * Switches the app to one screenshot locale, then renames the location's main info for the current
 * shot and pushes the change through the location manager.
 */
package app.screenshot

import yo.lib.mp.model.location.Location

internal class ApplyLocaleNameTask(
    private val localeIndex: Int,
    private val manager: ScreenshotManager,
    private val location: Location,
    private val shotSpec: ScreenshotManager.ShotSpec,
) : () -> Unit {
    override operator fun invoke() {
        // Throws IndexOutOfBoundsException when localeIndex is outside localeInfos.
        val locale = ScreenshotLocales.localeInfos[localeIndex]
        ScreenshotLocales.applyLocale(locale)
        // An empty shot id means no shot is active, so the locale switch happens but the name is
        // left untouched.
        if (manager.shotId == "") {
            return
        }
        val shotId = manager.shotId
        // Shot "2" uses the city name of shot "1"
        val localeCityId = if (shotId != "2") shotId else "1"
        val info = location.mainInfo
        checkNotNull(info)
        val localeCityName = locale.cityNames.get(localeCityId)
        // The locale's own name wins over the shot spec's name; for ru and shot "2" the lookup key
        // is "1", which gives the ru name for shot "1".
        val name = localeCityName ?: shotSpec.cityName
        if (name != null) {
            info.name = name
        } else {
            info.resetName()
        }
        info.apply()
        val locationManager = location.locationManager
        locationManager.invalidate()
        locationManager.apply()
    }
}
