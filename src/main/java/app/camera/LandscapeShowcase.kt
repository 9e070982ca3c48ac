/*
 * Builds a MaterialShowcaseView that highlights a target view with a translated hint, over a mask
 * colour taken from resources. It is dismissed by touching anywhere or the target itself, and the
 * target stays touchable underneath. Only the dismissal is forwarded, to onDismiss, while the
 * displayed event is ignored. The view is returned built but not shown, so the caller decides when
 * to show it.
 */
package app.camera

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat
import app.locale.Localizer
import app.res.DimenIds
import app.display.DisplayUtils
import uk.co.deanwild.materialshowcaseview.IShowcaseListener
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

object LandscapeShowcase {
    @JvmStatic
    fun createShowcase(
        activity: Activity,
        target: View,
        onDismiss: () -> Unit,
    ): MaterialShowcaseView {
        val color = ContextCompat.getColor(activity, DimenIds.secondResId)
        val showcase = MaterialShowcaseView.Builder(activity)
            .setTarget(target)
            .setContentText(Localizer.translate("Create landscape from your photo"))
            .setMaskColour(color)
            .setDismissOnTouch(true)
            .setDismissOnTargetTouch(true)
            .setTargetTouchable(true)
            .setShapePadding(DisplayUtils.dpToPx(activity, 48) / 2)
            .setListener(object : IShowcaseListener {
                override fun onShowcaseDisplayed(showcaseView: MaterialShowcaseView) {
                }

                override fun onShowcaseDismissed(showcaseView: MaterialShowcaseView) {
                    onDismiss.invoke()
                }
            })
            .build()
        return showcase
    }
}
