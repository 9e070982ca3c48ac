package resource

import android.content.Context
import app.state.LegacyBase

/**
 * An Android raw resource, as a resource locator (LegacyBase) beside a path (UrlPath).
 */
class ResourceIdLocator(val context: Context, val resourceId: Int) : LegacyBase() {
    override fun toString(): String {
        return "resourceId=$resourceId"
    }
}
