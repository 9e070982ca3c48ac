/*
 * Starts a location selection whose callback re-initialises the fragment's moment model.
 */
package app.landscape2

class LocationSelectAction(private val fragment: PreviewFragment) : () -> Unit {
    override fun invoke() {
        if (fragment.isViewDestroyed()) return
        val location = fragment.location
        location.select("2640729", LocationSelectCallback(fragment))
    }
}
