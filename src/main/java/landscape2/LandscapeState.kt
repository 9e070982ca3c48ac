package landscape2

import android.net.Uri
import yo.lib.mp.model.landscape.LandscapeInfo

/**
 * Mutable holder with public fields; index starts at 0 and every flag starts false.
 */
class LandscapeState {
    @JvmField
    var landscapeInfo: LandscapeInfo? = null
    @JvmField
    var uri: Uri? = null
    @JvmField
    var index = 0
    @JvmField
    var ready = false
    @JvmField
    var newLandscape = false
    @JvmField
    var landscapeUpdated = false
    @JvmField
    var finished = false

    /** How opening a landscape file went: its manifest read, the error code (-1: not opened). */
    @JvmField
    var isSuccess = false
    @JvmField
    var errorCode = 0
    @JvmField
    var needsCopy = false
    @JvmField
    var isContentUri = false

    fun isNew(): Boolean = newLandscape

    companion object
}
