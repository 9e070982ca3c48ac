/*
 * Tints the preview photo with the landscape's light colour for the hour given by the fragment's
 * pan offset, applying the resulting filter on the UI thread and skipping it when the fragment has
 * no activity.
 */
package app.landscape2

import android.graphics.LightingColorFilter
import yo.skyeraser.ui.view.PreviewPhotoView

class ColorFilterAction(private val fragment: PreviewFragment) : () -> Unit {
    override fun invoke() {
        val context = fragment.landscapeNest.getContext()
        val model = context.momentModel
        context.moment.setLocalRealHour(fragment.panOffset)
        model.apply()
        context.update()
        val colorFilter = context.light.getColor()
        fragment.activity?.runOnUiThread {
            applyColorFilter(colorFilter)
        }
    }

    private fun applyColorFilter(color: Int) {
        // Multiplies each RGB channel by the light colour and adds nothing.
        val colorFilter = LightingColorFilter(color, 0)
        val view: PreviewPhotoView = fragment.previewView
        view.colorFilter = colorFilter
    }
}
