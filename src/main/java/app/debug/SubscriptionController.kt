package app.debug

import android.content.Intent
import android.net.Uri
import app.diagnostics.Analytics2
import app.log.Logger
import yo.lib.mp.model.YoModel

/**
 * The free edition's subscription on the main screen: keeps the store's purchases and offers up
 * to date, and opens the store's page of the yearly subscription for a result.
 */
class SubscriptionController(private val fragment: MainFragment) {
    private var started = false

    fun start() {
        started = true
        checkPurchases(false)
    }

    /**
     * Reloads the subscription offers from the store; the billing controller then reads the
     * purchases when the service reports its change.
     */
    fun checkPurchases(forceUpdate: Boolean) {
        val billing = YoModel.billingController ?: return
        billing.createSkuDetailsTask(forceUpdate).start()
    }

    fun openSubscription(source: Int, requestCode: Int) {
        Logger.log("SubscriptionController.openSubscription(), source=$source")
        val params: MutableMap<String, String> = HashMap()
        params["source"] = source.toString()
        Analytics2.logEvent("subscription_open", params)
        val billing = YoModel.requireBillingController()
        val url = checkNotNull(billing.service.getValue(billing.model.yearlySku))
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        fragment.activityResultController.startFromFragment(requestCode, fragment, intent)
    }

    fun dispose() {
        started = false
    }
}
