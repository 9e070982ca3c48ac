package platform

import yo.lib.mp.model.Version

/**
 * What kind of build this is.
 */
object BuildFlags {
    val isDebug: Boolean
        get() = !Version.RELEASE
}
