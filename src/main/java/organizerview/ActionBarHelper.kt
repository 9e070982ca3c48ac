package organizerview

import actionmode.ActionModelStatUiController
import androidx.appcompat.app.AppCompatActivity

/**
 * The organizer's action mode bar: the bar of ActionModelStatUiController, closed for good by
 * dispose when the screen goes.
 */
class ActionBarHelper(activity: AppCompatActivity) : ActionModelStatUiController(activity) {
    fun dispose() {
        stop()
        listener = null
    }
}
