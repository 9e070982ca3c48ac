package yo.lib.mp.model.billing

import app.common.DebugFlags
import app.diagnostics.CrashReporter
import billing.Host
import billing.LabeledItem
import billing.Purchase
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.Task
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import app.state.Devices

class BillingController(val service: Host) {
    var isStarted = false

    private val onPurchasesUpdated = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val purchases = service.getPurchases()
            val purchase = findPurchase(purchases)
            model.setPurchase(purchase)
            val yearlySku = ArrayList<LabeledItem>(service.getLabeledItems()).firstOrNull { it.sku == YoModel.billingModel.yearlySku }
            val introductorySubscriptionPeriod = yearlySku?.couponTitle
            model.hasUserTriedIntroductorySubscription = (introductorySubscriptionPeriod == null || introductorySubscriptionPeriod == "")
            model.apply()
            model.werePurchasesUpdated = true
        }
    }

    val model: BillingModel
        get() {
            return YoModel.billingModel
        }

    // The last matching purchase in the list wins
    private fun findPurchase(purchases: List<Purchase>): Purchase? {
        var result: Purchase? = null
        for (purchase in purchases) {
            val sku = purchase.sku
            if (sku.contains("monthly") || sku.contains("yearly") || sku == BillingModel.UNLIMITED_LIFETIME && YoModel.store == Store.RUSTORE) {
                result = purchase
                continue
            }
            if (sku == "test_inapp_31" || sku == "test_day" || sku == "test_day_16") {
                result = purchase
                continue
            }
        }

        return result
    }

    fun createSkuDetailsTask(forceUpdate: Boolean): Task {
        val r = ArrayList<String>()
        var storeSku: String? = YoModel.remoteConfig.getString("month_sku")
        if (storeSku == null) storeSku = BillingModel.UNLIMITED_MONTHLY
        if (storeSku != "") r.add(storeSku)

        storeSku = YoModel.remoteConfig.getString("year_sku")
        if (YoModel.store == Store.RUSTORE && DebugFlags.isDebug) storeSku = BillingModel.TEST_DAY_SUBSCRIPTION_ID
        if (YoModel.store == Store.APPBAZAR && DebugFlags.isDebug) storeSku = "test_day_16"
        if (storeSku == null) {
            CrashReporter.recordException(IllegalStateException("yearSku is null"))
            storeSku = BillingModel.UNLIMITED_YEARLY
        }
        if (storeSku != "") r.add(storeSku)

        if (YoModel.store == Store.RUSTORE) r.add(YoModel.billingModel.lifetimeSku)

        // sale_year_sku
        storeSku = YoModel.remoteConfig.getString("sale_year_sku")
        if (storeSku == null) storeSku = BillingModel.YEARLY_40_OFF
        if (storeSku != "") r.add(storeSku)

        if (YoModel.store == Store.HUAWEI) {
            r.add(BillingModel.HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID)
        }

        return service.createLoadTask(forceUpdate, r)
    }

    fun openSubscriptionPage(subscription: Purchase) {
        Devices.openUrl(checkNotNull(service.getValue(subscription.sku)))
    }

    fun start() {
        isStarted = true
        service.onChange.addListener(onPurchasesUpdated)
        service.setBusy(false)
        var t = createSkuDetailsTask(false)
        t.start()
    }
}
