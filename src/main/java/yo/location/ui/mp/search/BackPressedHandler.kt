/*
 * Back-press callback, enabled from creation, that passes each back press to the search fragment's
 * controller.
 */
package yo.location.ui.mp.search

import androidx.fragment.app.FragmentActivity
import androidx.activity.OnBackPressedCallback

class BackPressedHandler internal constructor(
    private val fragment: LocationSearchFragment,
    activity: FragmentActivity,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        fragment.controller.onBackPressed()
    }
}
