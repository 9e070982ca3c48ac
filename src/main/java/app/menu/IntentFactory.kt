/*
 * Builds implicit intents for two custom actions. The receiving component is resolved by action
 * and category, and its parameters travel as extras under fixed keys.
 */
package app.menu

import android.content.Context
import android.content.Intent
import yo.app.R

object IntentFactory {
    @JvmStatic
    fun createFullVersionOfferIntent(context: Context, pageIndex: Int, saleMode: Boolean, reminder: Boolean): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_SHOW_FULL_VERSION_OFFER")
        // The large_layout resource boolean picks the category. A receiver must declare the
        // matching category in its filter to be found for that screen size.
        if (context.resources.getBoolean(R.bool.large_layout)) {
            intent.addCategory("yo.lib.mp.ui.category.LARGE_SCREEN")
        } else {
            intent.addCategory("yo.lib.mp.ui.category.NORMAL_SCREEN")
        }
        intent.putExtra("pageIndex", pageIndex)
        intent.putExtra("saleMode", saleMode)
        intent.putExtra("reminder", reminder)
        return intent
    }

    @JvmStatic
    fun createPickLandscapeIntent(resolvedLandscapeId: String): Intent {
        val intent = Intent("yo.lib.mp.ui.ACTION_PICK_LANDSCAPE")
        // The location the landscape is picked for, under the "resolvedLocationId" key the organizer reads.
        intent.putExtra("resolvedLocationId", resolvedLandscapeId)
        // This flag puts the landscape screen into selection mode.
        intent.putExtra("extra_landscape_selection_mode", true)
        return intent
    }
}
