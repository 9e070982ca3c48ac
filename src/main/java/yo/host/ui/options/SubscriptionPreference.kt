/*
 * Shows the subscription offer row, filling its title and summary on every bind from localized
 * text. When the billing model reports an unlock for people without an unlimited subscription,
 * both texts are replaced with fixed literal strings.
 */
package yo.host.ui.options

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import app.locale.Localizer
import yo.app.R
import yo.lib.mp.model.YoModel

class SubscriptionPreference : Preference {
    private lateinit var summary: TextView
    private lateinit var title: TextView

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        val itemView = holder.itemView

        title = itemView.findViewById<TextView>(R.id.title)!!
        title.text = Localizer.translate("Remove limitations")

        summary = itemView.findViewById<TextView>(R.id.summary)!!
        // Each part is translated on its own, then the joined sentence is passed through translate
        // again.
        summary.text =
            Localizer.translate("${Localizer.translate("No ads")}. ${Localizer.translate("All landscapes available")}.")

        // Check if model is unlocked via people but not via subscription
        val billingModel = checkNotNull(YoModel.licenseManager.billingModel)
        if (billingModel.isUnlockedForPeople && !billingModel.isUnlimitedSubscribed) {
            // These literals bypass Localizer, so they read the same in every locale.
            title.text = "Временно разблокировано"
            summary.text = "Пока не вернется возможность оплаты"
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context) : super(context)
}
