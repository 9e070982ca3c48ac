package yo.location.ui.mp.search

import androidx.fragment.app.FragmentActivity
import appui.BackPressCallback

class BackPressedHandler internal constructor(
    private val fragment: LocationSearchFragment,
    activity: FragmentActivity,
) : BackPressCallback(activity) {
    /**
     * Back is forwarded to the search controller.
     */
    override fun onBackPressed() {
        fragment.getController().onBackPressed()
    }
}
