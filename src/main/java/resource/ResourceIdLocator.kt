package resource

import android.content.Context
import app.state.IconSpec

/**
 * An Android raw resource, as a resource locator (LegacyBase) beside a path (UrlPath).
 */
open class ResourceIdLocator(val context: Context, val resourceId: Int) : IconSpec() {
    override fun toString(): String {
        return "resourceId=$resourceId"
    }
}
