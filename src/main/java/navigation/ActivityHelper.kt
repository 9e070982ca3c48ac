package navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.diagnostics.Analytics2
import app.display.DisplayUtils2
import sale.SaleLauncher
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel

/**
 * Opens the purchase of the full version: the store's page of a subscription product (0 yearly,
 * 1 monthly, 2 lifetime), or the app's store page when this edition has no billing.
 */
object ActivityHelper {
    @JvmStatic
    fun createIntent(context: Context, productId: Int = 0): Intent {
        val billing = YoModel.billingController
        val url = if (billing == null) {
            StoreUtil.productPageUrl
        } else {
            val model = billing.model
            val sku = when (productId) {
                1 -> model.monthlySku
                2 -> model.lifetimeSku
                else -> model.yearlySku
            }
            billing.service.getValue(sku) ?: StoreUtil.productPageUrl
        }
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }

    /**
     * Opens the purchase for a result; purchaseScreenSourceCode is the request code and names the
     * screen it was opened from.
     */
    @JvmStatic
    fun startPurchase(activity: Activity, productId: Int = 0, purchaseScreenSourceCode: Int) {
        val params: MutableMap<String, String> = HashMap()
        params["product"] = productId.toString()
        params["source"] = purchaseScreenSourceCode.toString()
        Analytics2.logEvent("purchase_open", params)
        activity.startActivityForResult(createIntent(activity, productId), purchaseScreenSourceCode)
    }

    @JvmStatic
    fun showPurchase(activity: Activity, productId: Int, source: Int) {
        startPurchase(activity, productId, source)
    }

    /** A paid feature's dialog asks for the full version; featureId is logged with it. */
    @JvmStatic
    fun openPurchaseScreen(activity: Activity, featureId: Int, requestCode: Int) {
        val params: MutableMap<String, String> = HashMap()
        params["feature"] = featureId.toString()
        Analytics2.logEvent("paid_feature_purchase", params)
        startPurchase(activity, 0, requestCode)
    }

    @JvmStatic
    fun openSubscriptionScreen(context: Context, newTask: Boolean) {
        val intent = createIntent(context, 0)
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** Starts the intent's activity; a device that has none for it opens nothing. */
    @JvmStatic
    fun handleIntent(activity: Activity, intent: Intent) = DisplayUtils2.startActivitySafely(activity, intent)

    @JvmStatic
    fun buyFullVersion(activity: Activity) {
        activity.startActivity(createIntent(activity, 2))
    }

    @JvmStatic
    fun showSale(activity: Activity, fromNotification: Boolean) {
        SaleLauncher.open(activity, fromNotification)
    }
}
