/*
 * Re-initialises the moment model unless the fragment's view is already destroyed.
 */
package app.landscape2

import app.common.Task2

class LocationSelectCallback(private val fragment: PreviewFragment) : Task2 {
    override fun run() {
        if (fragment.isViewDestroyed()) return
        fragment.callInitMomentModel()
    }
}
