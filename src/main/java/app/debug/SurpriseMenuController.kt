/*
 * Shows a dialog listing the surprise menu's items and carries out the tapped one. The adapter and
 * dialog are built on the first show and kept in menuDialog, and later calls only refresh the
 * adapter. The menu model and main window are read from the host on each access. A tap logs an
 * action event, then maps the item id to football, a landscape selection, or an external link
 * opened with an ACTION_VIEW intent.
 */
package app.debug

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import app.core.AnalyticsCategory
import app.log.Logger
import app.diagnostics.Analytics2
import app.locale.Localizer
import app.menu.LandscapeSurpriseMenu

class SurpriseMenuController(
    private val host: OverflowMenuController
) {

    private var labels = mutableMapOf<Int, String>()
    /**
     * Set together with menuDialog on the first show; later shows reuse it, so nothing may read it
     * before show has run once.
     */
    private lateinit var surpriseMenuAdapter: OverflowMenuAdapter

    private var menuDialog: AlertDialog? = null

    val menuModel: LandscapeSurpriseMenu
        get() = host.viewModel.menuModel

    val mainController: MainWindow
        get() = host.fragment.win

    fun show() {
        val items = menuModel.getItems()
        var dialog = menuDialog
        if (dialog == null) {
            surpriseMenuAdapter = OverflowMenuAdapter(host.activity, items)
            // The click callback captures the items list from this first call and indexes it by
            // the tapped position.
            dialog = SurpriseDialog.showSurpriseDialog(host.activity, surpriseMenuAdapter) { position ->
                val id = items[position].id
                onItemSelected(id)
            }
            menuDialog = dialog
        }
        else {
            // Reuses the cached dialog and adapter and only tells the adapter to redraw its data.
            surpriseMenuAdapter.notifyDataSetChanged()
        }
        dialog.show()
    }

    /**
     * Every selection logs the same "menu_surprise" action before dispatch; ids not listed below
     * are taken as landscape ids, so "winter" leads to selectLandscape("winter").
     */
    fun onItemSelected(id: String) {
        val analyticsEvent = HashMap<String, String>()
        analyticsEvent["name"] = "menu_surprise"
        Analytics2.logEvent(AnalyticsCategory.CATEGORY_ACTION, analyticsEvent)
        when (id) {
            "football" -> mainController.openFootball()
            "fiesta" -> mainController.selectLandscape("fiesta")
            "amelie" -> mainController.selectLandscape("amelie")
            "snow_globus" -> openPlayStore()
            "fillwords" -> openRedirect()
            else -> mainController.selectLandscape(id)
        }
    }

    private fun openRedirect() {
        val activity = mainController.activity
        val uri = Uri.parse("https://redirect.appmetrica.yandex.com/serve/TRACKING_LINK_ID")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // With no app to handle the link, ActivityNotFoundException shows a translated "Error"
        // toast; other exceptions are only logged, and the tap event below is logged in every
        // case.
        try {
            activity.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (t: Exception) {
            Logger.error(t)
        }

        val analyticsEvent = HashMap<String, String>()
        analyticsEvent["name"] = "fillwords_menu_item_tap"
        Analytics2.logEvent(AnalyticsCategory.CATEGORY_ACTION, analyticsEvent)
    }

    /**
     * Same launch and error handling as openRedirect, but without an extra analytics event.
     */
    private fun openPlayStore() {
        val activity = mainController.activity
        val uri = Uri.parse("https://play.google.com/store/apps/details?id=com.snowglobus.android")
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            Toast.makeText(activity, Localizer.translate("Error"), Toast.LENGTH_SHORT).show()
        } catch (t: Exception) {
            Logger.error(t)
        }
    }
}
