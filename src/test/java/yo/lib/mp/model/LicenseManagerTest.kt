/*
 * Before each test, the shared YoModel singleton is set to the free edition on the Play store;
 * afterwards the edition is set back to unlimited, since later tests see the same singleton. The
 * license manager is then fed either a billing service started on the main looper or a purchase
 * read straight from JSON, and it is asked to recompute.
 */
package yo.lib.mp.model

import android.os.Looper
import app.common.AppContext
import billing.PlayBillingService
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The licence check of a free edition: nothing is unlocked without a purchase that the store
 * reports, and a stored purchase without its signature is refused.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LicenseManagerTest {
    @Before
    fun setUp() {
        AppContext.init("test", RuntimeEnvironment.getApplication())
        YoModel.edition = Edition.FREE
        YoModel.store = Store.PLAY_STORE
        // The license manager is pointed at the model's billing model, so updateUnlimited reads
        // the purchases that this model holds.
        YoModel.licenseManager.billingModel = YoModel.billingModel
    }

    @After
    fun tearDown() {
        YoModel.edition = Edition.UNLIMITED
    }

    @Test
    fun freeEditionWithoutPurchaseIsNotUnlimited() {
        YoModel.billingService = PlayBillingService()
        YoModel.requireBillingController().start()
        // Idling the main looper lets the billing controller's start work run before the license
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()

        YoModel.licenseManager.updateUnlimited()
        assertFalse(YoModel.billingModel.isUnlimitedSubscribed)
        assertFalse(YoModel.licenseManager.isUnlimited)
        assertTrue(YoModel.licenseManager.isFree)
    }

    @Test
    fun storedPurchaseWithoutSignatureIsRefused() {
        // The purchase has a sku and an order id but no signature field; reading it must not mark
        // the unlimited subscription.
        val purchase = JsonObject(mapOf("sku" to JsonPrimitive("unlimited_yearly"), "orderId" to JsonPrimitive("1")))
        YoModel.billingModel.readJson(JsonObject(mapOf("subscription" to JsonObject(mapOf("purchase" to purchase)))))
        YoModel.licenseManager.updateUnlimited()
        assertFalse(YoModel.billingModel.isUnlimitedSubscribed)
        assertFalse(YoModel.licenseManager.isUnlimited)
    }

    @Test
    fun trialEndsAfterSevenDays() {
        val lm = YoModel.licenseManager
        // 86400000 ms is one day. Seven days after the trial start still counts as trial, eight
        // days do not, and discardTrial leaves the trial off.
        lm.trialStartGmt = System.currentTimeMillis() - 7 * 86400000L
        assertTrue(lm.isTrial)
        lm.trialStartGmt = System.currentTimeMillis() - 8 * 86400000L
        assertFalse(lm.isTrial)
        lm.discardTrial()
        assertFalse(lm.isTrial)
    }
}
