/*
 * Records in general options that the swipe-down tutorial was completed.
 */
package tutorial

import yo.lib.mp.model.options.GeneralOptions

object SwipeDownCompleteAction : () -> Unit {
    override fun invoke() {
        GeneralOptions.isTutorialSwipeDownComplete = true
    }
}
