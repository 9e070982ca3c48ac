/*
 * Builds the unlock prompt for a landscape and reports the user's response through two signals.
 * One ImageDialogBuilder is wired once in init. Its action button dispatches stateSignal, and
 * closing the dialog dispatches dataSignal and then removes every listener from both signals.
 * Listeners therefore last for one dialog and must be added again before a later build.
 */
package dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import dialogs.ImageDialogBuilder
import rs.lib.mp.event.Signal
import app.locale.Localizer
import app.common.Log2
import yo.lib.mp.model.landscape.LandscapeInfoCollection

class UnlockDialogBuilder(private val activity: Activity) {
    @JvmField
    val dataSignal = Signal<Any?>()
    val stateSignal = Signal<Any?>()

    private val dialogBuilder = ImageDialogBuilder(activity, -1)

    init {
        dialogBuilder.setOnAction({
            stateSignal.dispatch()
        })

        dialogBuilder.setOnClose({
            dataSignal.dispatch()

            // Cleared only after the dispatch, so close listeners still receive this last event.
            dataSignal.removeAll()
            stateSignal.removeAll()
        })
    }

    /** The same as [buildForLandscapeId], as the organizer calls it. */
    fun build(landscapeId: String): AlertDialog = buildForLandscapeId(landscapeId)

    @SuppressLint("InflateParams")
    fun buildForLandscapeId(landscapeId: String): AlertDialog {
        Log2.i("UnlockDialog", "buildForLandscapeId $landscapeId")
        var title: String = Localizer.get("Get Full Version")
        val info = LandscapeInfoCollection.getOrNull(landscapeId)
        var isPlugin = false
        var drawable: Drawable? = null
        // Only a premium plugin landscape with a manifest gets its own title and picture; an
        // unknown id or any other landscape keeps the generic title and no drawable.
        if (info != null && info.hasManifest && info.isPremium && info.manifest.type == "plugin") {
            isPlugin = true
            val manifest = info.manifest
            val name = info.manifest.name ?: throw IllegalStateException("Required value was null.")
            title = Localizer.get("Landscape") + " - " + Localizer.get(name)
            drawable = ContextCompat.getDrawable(activity, manifest.drawableId)
        }
        var msg: String = Localizer.get("All the landscapes available in Full Version of YoWindow")
        if (isPlugin) msg = Localizer.get("Time trial is over.") + " " + msg
        val buttonLabel: String = Localizer.get("Unlock landscape")
        return dialogBuilder.build(title, msg, buttonLabel, drawable)
    }
}
