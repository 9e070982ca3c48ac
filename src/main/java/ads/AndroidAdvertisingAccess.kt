package ads

import advertising.IAndroidAdvertising
import yo.lib.mp.model.ad.YoAdvertisingAccess

/**
 * The Android side of the advertising set at start (YoAdvertisingAccess.advertising).
 */
object AndroidAdvertisingAccess {
    @JvmStatic
    fun getAndroidAdvertising(): IAndroidAdvertising = YoAdvertisingAccess.advertising as IAndroidAdvertising
}
