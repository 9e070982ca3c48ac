package app.globals

import android.net.Uri
import kotlinx.coroutines.Deferred

/**
 * Makes the shareable link of a landscape (AppServices.dynamicLinks); the link comes later.
 */
abstract class DynamicLinks {
    abstract fun resolve(landscapeId: String): Deferred<Uri>
}
