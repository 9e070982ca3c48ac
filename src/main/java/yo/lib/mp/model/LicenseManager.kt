/*
 * Tracks license state: unlimited versus free, a trial window counted from trialStartGmt, and a
 * cached user-origin flag that feeds the unlock and sale rules. start() computes that flag,
 * subscribes to the billing model's subscription signal and runs updateUnlimited() once. After
 * that, every subscription change re-evaluates the unlimited state, and onChange fires only when
 * the state actually flips. Only trialStartGmt is saved, through readJson and writeJson.
 * Everything else is derived on demand from YoModel's edition, store, remote config and location
 * manager.
 */
package yo.lib.mp.model

import app.common.App
import app.sound.TimeFormat
import kotlinx.serialization.json.JsonElement
import app.locale.Localizer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.location.LocationInfoCollection

class LicenseManager {
    /**
     * Written only by updateUnlimited(); isFree and isNoAdsPurchased are read from it.
     */
    var isUnlimited = false
    /**
     * Must be set before start() unless the edition is UNLIMITED, because updateUnlimited() calls
     * checkNotNull on it.
     */
    var billingModel: IBillingModel? = null
    /**
     * A value that TimeFormat.isUndefined accepts means there is no trial; discardTrial() stores
     * -1.
     */
    var trialStartGmt: Long = 0L
    var onChange = Signal<Any?>()
    /**
     * Cached value that only updateUserOrigin() refreshes.
     */
    var isRussianNotEmigrantUser = false

    /**
     * Returns false when there is neither geo location nor a fixed home. Otherwise the home is
     * Russian when it is in Russia, or when the locale language is "ru" and the home is not an
     * emigrant location. Example: "ru" locale, home outside Russia, not emigrant gives true.
     */
    private fun computeIsRussianNotEmigrantUser(): Boolean {
        val model = YoModel
        if (!model.locationManager.isGeoLocationEnabled() && !model.locationManager.isFixedHomeDefined) return false

        val homeInfo = LocationInfoCollection[model.locationManager.resolveHomeId()]

        return (Localizer.getLanguage(Localizer.getLocale()) == "ru"
            && (!homeInfo.isEmigrant() || homeInfo.isRussia))
            || homeInfo.isRussia
    }

    /**
     * -1 for an undefined start, which isTrial treats as no trial.
     */
    private fun findTrialAgeDays(): Long =
        if (TimeFormat.isUndefined(this.trialStartGmt)) -1
        else TimeFormat.daysBetween(TimeFormat.now(), this.trialStartGmt)

    fun allNativeLandscapesAllowed(): Boolean {
        val info = LocationInfoCollection[YoModel.locationManager.resolveHomeId()]
        return info.isNotableDate(TimeFormat.dayOfYear(info.timeZone), 4)
    }

    val canUnlockForPeople: Boolean
        get() = this.isRussianNotEmigrantUser
            && YoModel.remoteConfig.canUnlockForRu
            && YoModel.store != Store.HUAWEI
            && YoModel.store != Store.RUSTORE
            && YoModel.store != Store.APPBAZAR

    fun getDiscountSaleFeatureId(): String? {
        if (!isSaleMode) return null
        val d = TimeFormat.saleCycleStart()
        // One key per sale cycle, built from the year and month of the cycle start; outside sale
        // mode the result is null.
        return "discountSale_" + TimeFormat.yearOf(d) + "/" + TimeFormat.monthOf(d)
    }

    val isSaleMode: Boolean
        get() = YoModel.remoteConfig.discountPercent > 0 && !this.canUnlockForPeople && YoModel.isSaleAvailable

    val isSubscriptionPowered: Boolean
        get() = (YoModel.edition == Edition.FREE)
            && (YoModel.store == Store.PLAY_STORE
                || YoModel.store == Store.BETA
                || YoModel.store == Store.HUAWEI
                || YoModel.store == Store.RUSTORE
                || YoModel.store == Store.APPBAZAR)

    fun readJson(element: JsonElement?) {
        // Reads only the trial start; other fields keep their values.
        trialStartGmt = TimeFormat.parse(JsonUtil.getValue(element, "trialStartGmt"))
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        App.instance.checkThread()
        // An undefined start is written as null instead of being formatted.
        JsonUtil.putJson(map, "trialStartGmt", if (TimeFormat.isUndefined(trialStartGmt)) null else TimeFormat.format(trialStartGmt))
    }

    fun discardTrial() {
        this.trialStartGmt = -1
    }

    val limitedDaysCount: Int
        get() = -1

    val isNoAdsPurchased: Boolean
        get() = this.isUnlimited

    val isTrial: Boolean
        get() {
            val trialAgeDays = findTrialAgeDays()
            if (trialAgeDays < 0) return false
            // TRIAL_DAYS is 7, so an age of 7 days gives 0 >= 0 and is still trial, while 8 days
            // is not.
            return TRIAL_DAYS - trialAgeDays >= 0
        }

    val isFree: Boolean
        get() = !this.isUnlimited

    fun resetTrialStart() {
        this.trialStartGmt = TimeFormat.now()
        this.onChange.dispatch()
    }

    fun start() {
        updateUserOrigin()

        // If billingModel is null, no listener is added. Nothing here removes the listener.
        billingModel?.onSubscriptionChange?.addPersistentListener(object : EventListener<Event> {
            override fun onEvent(event: Event?) {
                updateUnlimited()
            }
        })
        updateUnlimited()
    }

    fun updateUnlimited() {
        var isUnlimited = (YoModel.edition == Edition.UNLIMITED)
        if (!isUnlimited) {
            val billingModel = checkNotNull(this.billingModel)
            // Either an unlimited subscription or an unlock for people counts as unlimited.
            isUnlimited = billingModel.isUnlimitedSubscribed || billingModel.isUnlockedForPeople
        }
        // Returns with no dispatch when the value is unchanged, so listeners see only real
        // changes.
        if (this.isUnlimited == isUnlimited) return
        this.isUnlimited = isUnlimited
        onChange.dispatch(null)
    }

    fun updateUserOrigin() {
        this.isRussianNotEmigrantUser = computeIsRussianNotEmigrantUser()
    }

    companion object {
        const val TRIAL_DAYS: Int = 7
        const val REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT: Int = 3
    }
}
