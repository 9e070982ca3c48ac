package yo.lib.mp.model.billing

import app.common.DebugFlags
import app.diagnostics.CrashReporter
import billing.Purchase
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.IBillingModel
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.BillingOptions

class BillingModel : IBillingModel {
    private var _purchase: Purchase? = null

    private var isInvalid: Boolean = false

    var isSubscriptionChangePending: Boolean = false
        private set

    override var hasUserTriedIntroductorySubscription: Boolean = false

    private var _isUnlockedForPeople = false
    @JvmField
    var werePurchasesUpdated = false
    var coupon: String? = null

    /**
     * Has unlimited subscription
     */
    override var isUnlimitedSubscribed = false

    /**
     * Notifies subscribers about subscription changes.
     * Fired when the purchase or `isUnlockedForPeople` changes.
     */
    override var onSubscriptionChange: Signal<Event> = Signal()

    private fun invalidate() {
        isInvalid = true
    }

    fun apply() {
        if (!isInvalid) return
        BillingOptions.invalidate()
        YoModel.options.apply()
    }

    fun applyPendingSubscriptionChange() {
        if (!isSubscriptionChangePending) throw IllegalStateException("myIsSubscriptionChangePending is false")
        isSubscriptionChangePending = false
        invalidate()
        apply()
    }

    val lifetimeSku: String
        get() =
            if (DebugFlags.isDebug) "test_inapp_31" else UNLIMITED_LIFETIME

    val monthlySku: String
        get() =
            YoModel.remoteConfig.getString("month_sku") ?: UNLIMITED_MONTHLY

    val yearlySku: String
        get() {
            val useSaleSubscription = coupon == HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON
            if (useSaleSubscription) return if (DebugFlags.isDebug) YEARLY_40_OFF
            else HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID

            var yearSku: String? = YoModel.remoteConfig.getString("year_sku")
            if (YoModel.store == Store.RUSTORE && DebugFlags.isDebug) yearSku = TEST_DAY_SUBSCRIPTION_ID
            if (YoModel.store == Store.APPBAZAR && DebugFlags.isDebug) yearSku = "test_day_16"
            if (yearSku == null) yearSku = UNLIMITED_YEARLY
            val sale = YoModel.remoteConfig.discountPercent

            // sale_year_sku
            val saleYearSku = YoModel.remoteConfig.getString("sale_year_sku") ?: YEARLY_40_OFF

            if (sale == 0) return yearSku
            return saleYearSku
        }

    fun readJson(json: JsonObject?) {
        isSubscriptionChangePending = JsonUtil.getBoolean(json, "changePending", false)
        _isUnlockedForPeople = JsonUtil.getBoolean(json, "unlockedForPeople", false)
        hasUserTriedIntroductorySubscription = JsonUtil.getBoolean(json, "hasUserTriedIntroductorySubscription", false)

        val subscription = JsonUtil.findObject(json, "subscription")
        val purchaseJson = JsonUtil.findObject(subscription, "purchase")
        if (purchaseJson != null && YoModel.store != Store.RUSTORE && YoModel.store != Store.APPBAZAR) {
            val signature = JsonUtil.findValue(subscription, "signature")
            if (signature == null) {
                CrashReporter.recordException(IllegalStateException("Purchase signature is null"))
                return
            }
        }
        _purchase = null
        if (purchaseJson != null) {
            val purchase = Purchase()
            purchase.parseSubscription(json!!)
            _purchase = purchase
        }
        isUnlimitedSubscribed = _purchase != null
    }

    private fun updateUnlimitedSubscribed() {
        val subscribed = _purchase != null
        if (isUnlimitedSubscribed == subscribed) return
        isUnlimitedSubscribed = subscribed
        YoModel.licenseManager.updateUnlimited()
    }

    /**
     * [purchase] may be null.
     * When the purchase changes:
     * - the model is invalidated and applied
     * - the subscription change becomes pending
     * - listeners of [onSubscriptionChange] are notified
     */
    fun setPurchase(purchase: Purchase?) {
        if (YoModel.licenseManager.canUnlockForPeople && purchase != null) {
            checkNotNull(YoModel.licenseManager.billingModel).isUnlockedForPeople = true
        }
        if (_purchase == null && purchase == null) {
            return
        }
        if (purchase != null && _purchase != null && _purchase!!.sku == purchase.sku) {
            return
        }
        _purchase = purchase
        invalidate()
        apply()
        updateUnlimitedSubscribed()
        isSubscriptionChangePending = true
        onSubscriptionChange.dispatch(null)
    }

    override var isUnlockedForPeople: Boolean
        get() {
            return _isUnlockedForPeople
        }
        set(value) {
            if (_isUnlockedForPeople == value) return
            _isUnlockedForPeople = value
            invalidate()
            apply()
            YoModel.licenseManager.updateUnlimited()
            onSubscriptionChange.dispatch(null)
        }

    fun writeJson(parent: MutableMap<String, JsonElement>) {
        JsonUtil.setBoolean(parent, "changePending", isSubscriptionChangePending)

        JsonUtil.setBoolean(parent, "unlockedForPeople", _isUnlockedForPeople)

        JsonUtil.setBoolean(parent, "hasUserTriedIntroductorySubscription", hasUserTriedIntroductorySubscription)

        if (purchase != null) purchase!!.fillJson(parent)
    }

    val purchase: Purchase?
        get() {
            return _purchase
        }

    fun get_purchase(): Purchase? {
        return this._purchase
    }

    fun set_purchase(value: Purchase?) {
        this._purchase = value
    }

    companion object {
        const val UNLIMITED_MONTHLY = "unlimited_monthly"
        const val UNLIMITED_YEARLY = "unlimited_yearly"
        const val UNLIMITED_LIFETIME = "unlimited_lifetime"
        const val YEARLY_40_OFF = "yearly_40_off"
        const val TEST_DAY_SUBSCRIPTION_ID = "test_day"
        const val HUAWEI_ONE_YEAR_40_OFF_SUBSCRIPTION_ID = "one_year_40_off"
        const val HUAWEI_PROMO_40_OFF_FIRST_YEAR_COUPON = "yo2021"
    }
}
