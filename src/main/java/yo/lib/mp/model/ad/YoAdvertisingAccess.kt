/*
 * Holds the shared Advertising instance; reading it before assignment throws.
 */
package yo.lib.mp.model.ad

import ads.Advertising

object YoAdvertisingAccess {
    @JvmStatic
    lateinit var advertising: Advertising
}
