package actionmode

import android.app.Activity
import android.view.View

/**
 * The toolbar's navigation (back) button: goes back as the system back key does.
 */
class NavigationClickListener(private val activity: Activity) : View.OnClickListener {
    override fun onClick(v: View?) {
        @Suppress("DEPRECATION")
        activity.onBackPressed()
    }
}
