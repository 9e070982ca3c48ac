/*
 * A callable that clears the saved transform for the view's current orientation in the landscape
 * info. It then invalidates and applies that info, and applies the info collection.
 */
package yo.lib.mp.gl.landscape.core

import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection

internal class ResetOrientationTask(info: LandscapeInfo, view: LandscapeView): () -> Unit {
    private val info = info
    private val view = view
    override fun invoke() {
        info.getOrientationInfo(view.orientation).transform = null
        info.invalidateAll()
        info.apply()
        LandscapeInfoCollection.apply()
    }
}
