/*
 * Gets the billing controller, picks the sale product id, logs a "sale_open" event that carries
 * the notification flag, and asks the billing service to select that id.
 */
package sale

import android.app.Activity
import app.diagnostics.Analytics2
import app.log.Logger
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.billing.BillingModel

/**
 * Offers the sale: starts the store's purchase of the discounted yearly subscription
 * (remote "sale_year_sku").
 */
object SaleLauncher {
    @JvmStatic
    fun open(activity: Activity, fromNotification: Boolean) {
        val billing = YoModel.billingController
        // Editions without billing leave the controller null, so the call only logs a warning.
        if (billing == null) {
            Logger.warn("SaleLauncher.open(): no billing in this edition")
            return
        }
        // A missing remote value falls back to BillingModel.YEARLY_40_OFF.
        val sku = YoModel.remoteConfig.getString("sale_year_sku") ?: BillingModel.YEARLY_40_OFF
        val params: MutableMap<String, String> = HashMap()
        params["from_notification"] = fromNotification.toString()
        Analytics2.logEvent("sale_open", params)
        billing.service.select(sku)
    }
}
