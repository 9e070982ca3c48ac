package k5

import android.content.Context
import resource.ResourceIdLocator

/**
 * The raw resource of one density's icon atlas file.
 */
class DpiResource(context: Context, resourceId: Int) : ResourceIdLocator(context, resourceId)
