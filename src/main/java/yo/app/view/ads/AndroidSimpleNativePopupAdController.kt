package yo.app.view.ads

import android.app.AlertDialog
import app.debug.MainFragment
import app.locale.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.ad.NativeSplashAdOwner

/**
 * Shows the loaded native splash ad in a dialog over the main screen; onDone runs when it closes,
 * or at once when no ad is loaded.
 */
class AndroidSimpleNativePopupAdController(private val fragment: MainFragment) : NativePopupAdController() {
    private var dialog: AlertDialog? = null

    override fun openDialog(onDone: Function0<Unit>?) {
        val owner = YoModel.ad.nativeSplashOwner as NativeSplashAdOwner
        if (!owner.isLoaded() || dialog != null) {
            onDone?.invoke()
            return
        }
        fragment.onBeforeNativeWindowOpen()
        val builder = AlertDialog.Builder(fragment.requireActivity())
        builder.setTitle(Localizer.get("Advertising"))
        builder.setPositiveButton(Localizer.get("Close"), null)
        builder.setOnDismissListener {
            dialog = null
            owner.onAdClosed()
            fragment.onAfterNativePopupClosed()
            onDone?.invoke()
        }
        val d = builder.create()
        dialog = d
        d.show()
    }

    override fun dispose() {
        dialog?.dismiss()
        dialog = null
    }
}
