/*
 * Runs the fragment's GL preload-finish step, then its sky horizon update.
 */
package app.landscape2

class RefreshAction(private val fragment: PreviewFragment) : () -> Unit {
    override fun invoke() {
        fragment.callOnGlPreloadFinish()
        fragment.callUpdateSkyHorizon()
    }
}
