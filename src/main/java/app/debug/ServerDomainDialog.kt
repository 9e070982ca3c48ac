/*
 * Shows a single-choice dialog for picking the server root domain and saves the choice to
 * GeneralSettings as soon as a row is tapped.
 */
package app.debug

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import app.common.DebugFlags
import app.locale.Localizer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralSettings

object ServerDomainDialog {
    fun showServerDialog(context: Context) {
        val builder = AlertDialog.Builder(context)

        builder.setTitle(Localizer.translate("Server"))
        val domains = arrayListOf(Localizer.translate("Auto"), "main-server.example")
        // The regional domain is offered only to these users or in debug builds.
        val isRussianUser = YoModel.licenseManager.isRussianNotEmigrantUser || DebugFlags.isDebug
        if (isRussianUser) {
            domains.add("regional-server.example")
        }
        // A stored domain that is missing from the list, including none stored, preselects Auto at
        // index 0.
        var selectedIndex = domains.indexOf(GeneralSettings.userRootDomain)
        if (selectedIndex == -1) {
            selectedIndex = 0
        }
        builder.setSingleChoiceItems(domains.toTypedArray(), selectedIndex, DialogInterface.OnClickListener { di: DialogInterface, i: Int ->
            val domain = domains.get(i)
            // Choosing Auto stores null rather than the translated label.
            GeneralSettings.userRootDomain = if (i == 0) null else domain
            di.dismiss()
        })
        builder.create().show()
    }
}
