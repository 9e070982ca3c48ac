package navigation

import android.app.Activity
import android.view.View

/** A toolbar's up arrow: it goes back as the back key does. */
class BackNavigationListener(private val activity: Activity?) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity?.onBackPressed()
    }
}
