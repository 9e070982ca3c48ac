/*
 * Holds the ad owners and an optional GDPR controller, and turns a production AdMob unit id into
 * the id to request from a given ad network. resolveUnitId first looks up the per-network table by
 * network name. When IS_TESTING is set, it swaps in a test id through admobUnitIdToTestIdMap
 * before that lookup. toUseMyTargetNetwork decides from store, license and remote config whether
 * the "myTarget" network applies.
 */
package yo.lib.mp.model

import ads.GdprController
import yo.lib.mp.model.ad.InterstitialOwner
import yo.lib.mp.model.ad.NativeSplashAdOwner
import yo.lib.mp.model.ad.RewardedVideoOwner

class YoAdvertising {
    /**
     * Nullable and starts as null, so callers must handle its absence.
     */
    var gdprController: GdprController? = null
    /**
     * The three lateinit owners must be assigned before any read, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit var interstitialOwner: InterstitialOwner
    lateinit var rewardedVideoOwner: RewardedVideoOwner
    lateinit var nativeSplashOwner: NativeSplashAdOwner

    /**
     * An unknown networkId returns admobBannerId unchanged. A known network with no entry for the
     * id makes checkNotNull throw IllegalStateException. For example, "myTarget" with
     * ADMOB_BANNER_ID gives "380512", while "myTarget" with ADMOB_INTERSTITIAL_ID throws.
     */
    fun resolveUnitId(networkId: String, admobBannerId: String): String {
        val networkMap = networkToUnitMap[networkId]
        if (IS_TESTING) {
            // Every id passed while testing must be a key of admobUnitIdToTestIdMap, or this
            // throws.
            val testId = checkNotNull(admobUnitIdToTestIdMap[admobBannerId])
            if (networkMap == null) return testId
            // Example: "huawei" with ADMOB_BANNER_RADAR_ID maps to ADMOB_TEST_BANNER_ID, which
            // gives HUAWEI_TEST_BANNER_ID. For "myTarget", the interstitial test id has no entry,
            // so control falls through.
            val unitId = networkMap[testId]
            if (unitId != null) return unitId
            // No test unit for this network: use the regular mapping below
        }
        if (networkMap == null) return admobBannerId
        return checkNotNull(networkMap[admobBannerId])
    }

    /**
     * && binds tighter than ||, so a Russian store alone is enough. Otherwise the store must not
     * be HUAWEI, the license flag must hold and remote config "ru_ads" must be true.
     * Short-circuiting means remote config is read only when the earlier checks pass.
     */
    val toUseMyTargetNetwork: Boolean
        get() = YoModel.isRussianStore() || YoModel.store != Store.HUAWEI && YoModel.licenseManager.isRussianNotEmigrantUser && YoModel.remoteConfig.getBoolean("ru_ads")

    companion object {
        // Exposed to Java as a static field rather than through a getter.
        @JvmField
        val IS_TESTING = false
        const val ADMOB_PUBLISHER_ID = "pub-0000000000000000"
        const val ADMOB_BANNER_ID = "ca-app-pub-0000000000000000/0000000002"
        const val ADMOB_BANNER_RADAR_ID = "ca-app-pub-0000000000000000/0000000003"
        const val ADMOB_LANDSCAPE_REWARDED_VIDEO_ID = "ca-app-pub-0000000000000000/0000000006"
        const val ADMOB_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000005"
        const val ADMOB_POST_SPLASH_INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000008"
        const val ADMOB_APP_OPEN_ID = "ca-app-pub-0000000000000000/0000000001"
        const val ADMOB_EXIT_NATIVE_ID = "ca-app-pub-0000000000000000/0000000004"
        const val ADMOB_NATIVE_LOCATION_SEARCH_ID = "ca-app-pub-0000000000000000/0000000007"
        const val ADMOB_TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
        const val ADMOB_TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"
        const val ADMOB_TEST_APP_OPEN_ID = "ca-app-pub-3940256099942544/3419835294"
        const val ADMOB_TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"
        const val ADMOB_TEST_NATIVE_ID = "ca-app-pub-3940256099942544/2247696110"
        const val HUAWEI_BANNER_ID = "huawei_banner_id_placeholder"
        const val HUAWEI_INTERSTITIAL_ID = "huawei_interstitial_id_placeholder"
        const val HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID = "huawei_rewarded_video_id_placeholder"
        const val HUAWEI_EXIT_NATIVE_ID = "huawei_exit_native_id_placeholder"
        const val HUAWEI_TEST_BANNER_ID = "testw6vs28auh3"
        const val HUAWEI_TEST_INTERSTITIAL_ID = "testb4znbuh3n2"
        const val HUAWEI_TEST_REWARDED_ID = "testx9dtjwj8hp"
        const val HUAWEI_TEST_NATIVE_ID = "testy63txaom86"
        const val MY_TARGET_BANNER_SLOT_ID_1 = 380512
        // Alias for slot 1, so both names stay equal.
        const val MY_TARGET_BANNER_SLOT_ID = MY_TARGET_BANNER_SLOT_ID_1
        const val MY_TARGET_RADAR_BANNER_SLOT_ID = 491112
        // Slot 2 is the same value as the radar banner slot.
        const val MY_TARGET_BANNER_SLOT_ID_2 = MY_TARGET_RADAR_BANNER_SLOT_ID
        const val MY_TARGET_REWARDED_SLOT_ID = 389934
        const val MY_TARGET_NATIVE_SLOT_ID_1 = 389931
        const val MY_TARGET_NATIVE_SLOT_ID = MY_TARGET_NATIVE_SLOT_ID_1
        const val MY_TARGET_NATIVE_LOCATION_SEARCH_ID = 492817
        const val MY_TARGET_NATIVE_SLOT_ID_2 = MY_TARGET_NATIVE_LOCATION_SEARCH_ID
        const val MY_TARGET_TEST_NATIVE_SLOT_ID = 6590
        const val MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID = 794557
        const val MY_TARGET_TEST_REWARDED_SLOT_ID = 45101

        // Several production ids share one test id, such as both banners or both native units. Ids
        // missing here, if any are added later, would make resolveUnitId throw in testing.
        val admobUnitIdToTestIdMap: Map<String, String> =
            mapOf(
                ADMOB_BANNER_ID to ADMOB_TEST_BANNER_ID,
                ADMOB_BANNER_RADAR_ID to ADMOB_TEST_BANNER_ID,
                ADMOB_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
                ADMOB_APP_OPEN_ID to ADMOB_TEST_APP_OPEN_ID,
                ADMOB_POST_SPLASH_INTERSTITIAL_ID to ADMOB_TEST_INTERSTITIAL_ID,
                ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to ADMOB_TEST_REWARDED_ID,
                ADMOB_EXIT_NATIVE_ID to ADMOB_TEST_NATIVE_ID,
                ADMOB_NATIVE_LOCATION_SEARCH_ID to ADMOB_TEST_NATIVE_ID
            )

        // Outer keys are the networkId strings resolveUnitId expects. Inner maps take both
        // production and test AdMob ids, so one lookup serves both modes. The Huawei table has no
        // app-open, post-splash or location-search entries, so those ids throw for "huawei".
        val networkToUnitMap: Map<String, Map<String, String>> =
            mapOf(
                "huawei" to mapOf(
                    ADMOB_BANNER_ID to HUAWEI_BANNER_ID,
                    ADMOB_BANNER_RADAR_ID to HUAWEI_BANNER_ID,
                    ADMOB_INTERSTITIAL_ID to HUAWEI_INTERSTITIAL_ID,
                    ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to HUAWEI_LANDSCAPE_REWARDED_VIDEO_ID,
                    ADMOB_EXIT_NATIVE_ID to HUAWEI_EXIT_NATIVE_ID,
                    ADMOB_TEST_BANNER_ID to HUAWEI_TEST_BANNER_ID,
                    ADMOB_TEST_INTERSTITIAL_ID to HUAWEI_TEST_INTERSTITIAL_ID,
                    ADMOB_TEST_REWARDED_ID to HUAWEI_TEST_REWARDED_ID,
                    ADMOB_TEST_NATIVE_ID to HUAWEI_TEST_NATIVE_ID
                ),
                "myTarget" to mapOf(
                    ADMOB_BANNER_ID to MY_TARGET_BANNER_SLOT_ID_1.toString(),
                    ADMOB_BANNER_RADAR_ID to MY_TARGET_BANNER_SLOT_ID_2.toString(),
                    ADMOB_LANDSCAPE_REWARDED_VIDEO_ID to MY_TARGET_REWARDED_SLOT_ID.toString(),
                    ADMOB_EXIT_NATIVE_ID to MY_TARGET_NATIVE_SLOT_ID_1.toString(),
                    ADMOB_NATIVE_LOCATION_SEARCH_ID to MY_TARGET_NATIVE_SLOT_ID_2.toString(),
                    ADMOB_TEST_BANNER_ID to MY_TARGET_TEST_ADAPTIVE_BANNER_SLOT_ID.toString(),
                    ADMOB_TEST_REWARDED_ID to MY_TARGET_TEST_REWARDED_SLOT_ID.toString(),
                    ADMOB_TEST_NATIVE_ID to MY_TARGET_TEST_NATIVE_SLOT_ID.toString()
                )
            )
    }
}
