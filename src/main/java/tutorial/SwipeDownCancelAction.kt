/*
 * Records in general options that the swipe-down tutorial was cancelled.
 */
package tutorial

import yo.lib.mp.model.options.GeneralOptions

object SwipeDownCancelAction : () -> Unit {
    override fun invoke() {
        GeneralOptions.isTutorialSwipeDownCancelled = true
    }
}
