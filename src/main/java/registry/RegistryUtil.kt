package registry

import app.common.App

/**
 * Seeds for the scenes' own random sources: each read gives a new one, so two scenes started in the
 * same millisecond still differ.
 */
object RegistryUtil {
    private var counter = 0L

    val nextSeed: Long
        get() {
            counter++
            return App.currentTimeMillis() * 31 + counter
        }
}
