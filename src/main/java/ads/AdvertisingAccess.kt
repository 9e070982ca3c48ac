/*
 * Exposes the shared advertising object from YoAdvertisingAccess as a static property, cast to the
 * Android advertising interface.
 */
package ads

import advertising.IAndroidAdvertising
import yo.lib.mp.model.ad.YoAdvertisingAccess

object AdvertisingAccess {

    @JvmStatic
    val androidAdvertising: IAndroidAdvertising
        get() = YoAdvertisingAccess.advertising as IAndroidAdvertising
}
