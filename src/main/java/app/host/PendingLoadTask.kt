package app.host

import rs.lib.mp.task.Task
import yo.lib.mp.model.YoModel

/**
 * Runs, once the host has loaded, what waited for it: a subscription change that billing left
 * pending is applied and saved with the options.
 */
class PendingLoadTask : Task() {

    override fun doStart() {
        val billingModel = YoModel.billingModel
        if (billingModel.isSubscriptionChangePending) {
            billingModel.applyPendingSubscriptionChange()
        }
        done()
    }
}
