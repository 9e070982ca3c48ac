/*
 * Builds a dialog with a top image announcing that a subscription can now be bought. Its confirm
 * button opens the purchase screen through the host fragment, and a dismissal the dialog allows
 * records the offer as seen.
 */
package app.guide

import android.content.Context
import android.text.SpannableStringBuilder
import app.debug.MainFragment
import app.dialogs.TopImageDialog
import app.diagnostics.Analytics2
import navigation.ActivityHelper
import yo.app.R
import yo.lib.mp.model.options.GeneralOptions

class RuStoreSubscriptionDialog(context: Context, private val mainFragment: MainFragment) : TopImageDialog(context) {
    init {
        val title = "Подписка на YoWindow в RuStore заработала"
        this.title = title
        val description = SpannableStringBuilder()
        description.append("Без рекламы. Без ограничений.")
        this.description = description
        buttonText = "Подписаться"
        setImageRes(R.drawable.all_landscapes_available)
    }

    override fun onConfirm() {
        val context = mainFragment.requireContext()
        val intent = ActivityHelper.createIntent(context, productId = 0)
        mainFragment.startActivity(intent)
    }

    override fun onDismiss() {
        super.onDismiss()
        // Only a dismissal the dialog allows logs the event and sets isRuSubscriptionOffered;
        // other dismissals leave both untouched.
        if (isDismissAllowed) {
            Analytics2.logEvent("ru_subscription_offer_seen")
            GeneralOptions.isRuSubscriptionOffered = true
        }
    }
}
