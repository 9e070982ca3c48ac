package yo.host.ui.landscape.card

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import app.common.Task2
import app.host.YoHost
import app.pritavan.LandscapeItem
import app.res.ServerInfoIds
import billing.PlayBillingService
import bundle.BundleConverter
import app.landscape.importer.LandscapeBundleFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StandInServerRule
import yo.app.R
import yo.lib.mp.model.Edition
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * The card of a premium landscape in the free edition, with nothing bought: it shows the cover and offers the unlock in place of
 * "Open", and a tap on it leads to the purchase offer while the card stays open and the landscape unselected.
 */
@RunWith(RobolectricTestRunner::class)
class LandscapeCardScreenTest {
    @get:Rule
    val rule = StandInServerRule()

    @After
    fun tearDown() {
        YoModel.edition = Edition.UNLIMITED
    }

    private fun waitFor(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun lockedLandscapeStaysLockedWhileUnpaid() {
        // the app as built is unlimited: once it has loaded, it is made the free edition
        YoHost.instance.launchListener.schedule(object : Task2 { override fun run() {} })
        waitFor { YoHost.instance.launchListener.isIdle }
        YoModel.edition = Edition.FREE
        YoModel.billingService = PlayBillingService()
        YoModel.licenseManager.billingModel = YoModel.billingModel
        YoModel.licenseManager.updateUnlimited()
        // as the organizer sends a premium landscape of the showcase to its card
        val item = LandscapeItem("showcase", LandscapeServer.URL + "/l/640")
        item.shortId = "640"
        item.thumbnailUrl = LandscapeServer.URL + "/l/640/thumb.jpg"
        item.isPremium = true
        item.isLocked = true
        item.isServer = true
        val args = LandscapeBundleFactory.createArguments("gn:3067696", false, item, false, 0, null)
        val intent = Intent(RuntimeEnvironment.getApplication(), LandscapeCardActivity::class.java)
            .putExtras(BundleConverter.toBundle(args.map))
        val card = Robolectric.buildActivity(LandscapeCardActivity::class.java, intent).setup().get()
        val header = { card.findViewById<RecyclerView>(R.id.recycler_view)?.getChildAt(0) }
        waitFor {
            card.window.decorView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            card.window.decorView.layout(0, 0, 1080, 1920)
            header()?.findViewById<Button>(R.id.unlockButton)?.visibility == View.VISIBLE
        }
        val unlock = header()!!.findViewById<Button>(R.id.unlockButton)
        assertEquals("Unlock landscape", unlock.text.toString())
        assertEquals(View.GONE, header()!!.findViewById<Button>(R.id.button).visibility)

        // the landscape's cover, downloaded from the server, shows
        waitFor { card.findViewById<View>(ServerInfoIds.card)?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, card.findViewById<View>(ServerInfoIds.card).visibility)

        unlock.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER", shadowOf(card).nextStartedActivity.action)
        assertFalse(card.isFinishing)
        assertFalse(YoModel.licenseManager.isUnlimited)
    }
}
