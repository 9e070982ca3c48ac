package landscapeui

import android.app.Activity
import app.debug.OverflowMenuAdapter
import app.menu.MenuItem2

/**
 * The rows of a landscape's surprise menu, as the surprise dialog lists them.
 */
class SurpriseMenuData(activity: Activity, items: List<MenuItem2>) : OverflowMenuAdapter(activity, items)
