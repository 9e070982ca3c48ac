/*
 * Builds a debug menu dialog from the items of DebugMenuModel and runs an action for the tapped
 * item: editing server names, clearing landscape caches, showing tutorials or notifications,
 * resetting subscription state, or writing diagnostics to the log. The dialog is built on the
 * first show() and reused after that. DebugItemClickListener reaches back into the controller
 * through companion helpers. Server edits open a second dialog whose OK button writes the name
 * into DebugOptions and, for the yoserver key, also into YoServer. Several actions are posted to
 * the main controller's action queue, so they run when the queue gets to them rather than inside
 * the click.
 */
package app.debug

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import android.widget.ArrayAdapter
import app.host.YoHost
import app.landscape.organizer2.BaseHostController
import app.menu.DebugMenuModel
import app.menu.NamedItem
import app.common.Log2
import app.system.DeviceUtils
import app.display.DisplayUtils2
import app.locale.Localizer
import rs.lib.mp.pixi.DisplayUtils
import app.common.AppContext
import app.log.Logger
import yo.app.R
import yo.host.worker.CheckShowcaseVersionWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.options.DebugOptions
import yo.lib.mp.model.server.YoServer
import yo.tv.TvRootFragment
import app.state.Devices
import java.io.File

class DebugDialogController(private val host: OverflowMenuController) {
    /**
     * The model comes from a ViewModelProvider scoped to host.fragment, so it is shared with any
     * other user of that fragment's store.
     */
    private val cityViewModel: DebugMenuModel = ViewModelProvider(host.fragment).get(DebugMenuModel::class.java)
    /**
     * Null until the first show(). After that the same dialog is reused, so loadItems and the
     * adapter setup run only once per controller.
     */
    private var dialog: AlertDialog? = null
    /**
     * Resolved through host.fragment on every access rather than stored, so it always reflects the
     * fragment's current win.
     */
    val mainController: BaseHostController
        get() = host.fragment.win
    private val activity: Activity
        get() = mainController.getActivity()

    /**
     * Deletes three directories in turn: the landscape server cache, "appdata" under filesDir and
     * "appdata" under the external dir. deleteRecursively keeps going after a partial failure and
     * returns false. Only the first result is logged, and the toast is shown whatever the outcome.
     */
    private fun cleanLandscapeCache() {
        val context = AppContext.get().getContext()
        val dir = File(LandscapeServer.cachePath)
        val isOk = dir.deleteRecursively()
        Logger.debug("cleanLandscapeCache(), after deleteDirectory(), dir=$dir, result=$isOk")
        File(context.filesDir, "appdata").deleteRecursively()
        File(DisplayUtils2.getExternalDir(context), "appdata").deleteRecursively()
        Toast.makeText(activity, "Cache cleaned", Toast.LENGTH_SHORT).show()
    }

    /**
     * Creates the dialog but does not show it. The adapter gets an array snapshot of getItems()
     * taken after loadItems(), so items added to the model later do not appear in the list.
     */
    private fun buildDialog(): AlertDialog {
        val context = host.fragment.requireContext()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = inflater.inflate(R.layout.simple_list_layout, null)
        cityViewModel.loadItems()
        val builder = AlertDialog.Builder(context)
        builder.setView(layout)
        val result = builder.create()
        val fragment = host.fragment
        val listView = layout.requireViewById<ListView>(R.id.list)
        val adapter = ArrayAdapter(
            context, R.layout.simple_list_item, R.id.simple_list_item, cityViewModel.getItems().toTypedArray())
        listView.setAdapter(adapter)
        // The listener receives the created dialog so that the actions which close the menu can
        // dismiss it.
        listView.setOnItemClickListener(DebugItemClickListener(listView, this, result, fragment))
        return result
    }

    class DebugItemClickListener(private val listView: ListView, private val controller: DebugDialogController, private val dialog: AlertDialog, private val fragment: MainFragment) :
        AdapterView.OnItemClickListener {
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, rowId: Long) {
            // Assumes that every adapter item is a NamedItem. Any other item type throws
            // ClassCastException.
            val id = (listView.adapter.getItem(position) as NamedItem).id
            // The first four checks are separate ifs, not branches of the when below. An id that
            // matches none of them still reaches the when, which ignores ids it does not list.
            if (id == DebugMenuModel.SERVER_KEY) {
                showServerEdit(controller, DebugMenuModel.SERVER_KEY, "yoserver URL")
                dialog.dismiss()
            }
            if (id == DebugMenuModel.MAP_SERVER_KEY) {
                showServerEdit(controller, DebugMenuModel.MAP_SERVER_KEY, "Map server URL")
                dialog.dismiss()
            }
            if (id == DebugMenuModel.ROOT_DOMAIN_KEY) {
                ServerDomainDialog.showServerDialog(getHost(controller).getActivity())
                dialog.dismiss()
            }
            if (id == "timeSwipeTutorial") {
                // Both showing the tutorial and dismissing the menu happen inside the posted
                // action, so the menu stays open until the queue runs it.
                controller.mainController.getActionQueue().post {
                    controller.mainController.tutorialController.show()
                    dialog.dismiss()
                }
            }
            when (id) {
                "newLandscapesGuide" -> {
                    dialog.dismiss()
                    if (fragment is MainFragment) {
                        fragment.getTestController().runNewLandscapesGuide()
                    }
                }
                "cleanLandscapeCache" -> {
                    cleanCache(controller)
                    dialog.dismiss()
                }
                "oldPritaVan" -> {
                    (fragment.requireParentFragment() as TvRootFragment).openPritaVanLegacy(null)
                }
                "rainNotification" -> {
                    YoHost.getInstance().getRainNotificationController().show()
                    dialog.dismiss()
                }
                "gc" -> {
                    // This branch and the dump branches below do not dismiss the dialog, so
                    // several of them can be run in a row.
                    Runtime.getRuntime().gc()
                }
                "temperatureLeapNotification" -> {
                    YoHost.getInstance().getTemperatureLeapNotificationController().show()
                    dialog.dismiss()
                }
                "test2" -> {
                    fragment.getTestController().runTest2()
                    dialog.dismiss()
                }
                "dumpMemory" -> {
                    dumpMemory()
                }
                "checkShowcaseUpdates" -> {
                    CheckShowcaseVersionWorker.enqueueDelayed(1000L, YoHost.getInstance().getContext())
                    dialog.dismiss()
                }
                "discardUnlimited" -> {
                    resetSubscriptionsFor(controller)
                    dialog.dismiss()
                }
                "dumpDeviceInfo" -> {
                    Log2.debug(DeviceUtils.getDeviceInfo())
                }
                "dumpSpriteTree" -> {
                    dumpSpriteTree()
                }
                "dumpOptions" -> {
                    dumpOptions()
                }
            }
        }

        /**
         * Posted to the action queue, so the options are logged when the queue runs the action,
         * not at tap time.
         */
        private fun dumpOptions() {
            controller.mainController.getActionQueue().post({
                Logger.debug(YoModel.options.toString())
            })
        }

        private fun dumpMemory() {
            // Requests a collection before the dump. This is only a hint to the runtime, so the
            // numbers can still include garbage.
            System.gc()
            val result = Devices.dumpInfo()
            Logger.debug(result)
        }

        private fun dumpSpriteTree() {
            controller.mainController.getActionQueue().post({
                // Throws IllegalStateException if the scene holder has no stage yet.
                val stage = checkNotNull(controller.mainController.getSceneHolder().getStage())
                val tree = DisplayUtils.dumpTree(stage)
                Logger.debug(tree)
            })
        }
    }

    /**
     * Throws IllegalStateException when the license manager has no billing model. Otherwise it
     * clears both billing flags and discards the trial only while one is active, so running it
     * twice does no harm.
     */
    private fun resetSubscriptions() {
        val licenseManager = YoModel.licenseManager
        val billingModel = licenseManager.billingModel ?: throw IllegalStateException("Required value was null.")
        if (billingModel.isUnlimitedSubscribed) {
            billingModel.isUnlimitedSubscribed = false
        }
        if (billingModel.isUnlockedForPeople) {
            billingModel.isUnlockedForPeople = false
        }
        if (licenseManager.isTrial) {
            licenseManager.discardTrial()
        }
    }

    /**
     * Prefills an EditText with the current name for the given key. It uses the debug override if
     * one is set, otherwise the live default.
     */
    private fun showServerEditDialog(id: String, title: String) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(title)
        val input = EditText(activity)
        input.inputType = InputType.TYPE_CLASS_TEXT
        var serverName: String?
        when (id) {
            DebugMenuModel.SERVER_KEY -> {
                serverName = DebugOptions.yoServerName
                if (serverName == null) {
                    serverName = YoServer.serverName
                }
            }
            DebugMenuModel.MAP_SERVER_KEY -> {
                serverName = DebugOptions.mapServerName
                if (serverName == null) {
                    // Strip the scheme and the root domain from the default radar URL
                    serverName = YoModel.remoteConfig.rallelixRadarBaseUrl
                    var i = serverName.indexOf("://")
                    if (i != -1) serverName = serverName.substring(i + 3)
                    i = serverName.indexOf("." + YoModel.rootDomain)
                    if (i != -1) serverName = serverName.substring(0, i)
                }
            }
            else -> throw IllegalStateException("Unexpected id=$id")
        }
        input.setText(serverName)
        builder.setView(input)
        // Only saves the text. The AlertDialog button closes the dialog by itself.
        builder.setPositiveButton("OK") { dialog: DialogInterface?, which: Int -> onServerInputOk(this, id, input, dialog, which) }
        builder.setNegativeButton(Localizer.get("Cancel")) { dialog: DialogInterface, which: Int -> onServerInputCancel(dialog, which) }
        val dialog = builder.create()
        // Asks for a visible soft keyboard so that it opens together with the dialog.
        val window = checkNotNull(dialog.window)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        val view = input
        // The listener is attached before requestFocus so that the initial focus also triggers it.
        // Each change is handed to view.post so the keyboard call runs after the focus change has
        // finished.
        view.onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus -> onServerInputFocusChanged(this, v, hasFocus) }

        view.requestFocus()
    }

    // An empty name resets the server to its default
    private fun saveServerName(id: String, name: String?) {
        // Null and "" are handled the same way. For the yoserver key the live name falls back to
        // "android1". The map key only stores the override, and any other id is ignored.
        val n = if ("" == name) null else name
        when (id) {
            DebugMenuModel.SERVER_KEY -> {
                DebugOptions.yoServerName = n
                YoServer.serverName = n ?: "android1"
            }
            DebugMenuModel.MAP_SERVER_KEY -> {
                DebugOptions.mapServerName = n
            }
        }
    }

    /**
     * Builds the dialog lazily on the first call. Later calls re-show the same instance.
     */
    fun show() {
        if (dialog == null) {
            dialog = buildDialog()
        }
        dialog!!.show()
    }

    fun open() {
        show()
    }

    /**
     * Static forwarders to private instance members. The item listener and the dialog lambdas call
     * these instead of the members directly.
     */
    companion object {
        fun cleanCache(dialogController: DebugDialogController) {
            dialogController.cleanLandscapeCache()
        }

        fun resetSubscriptionsFor(dialogController: DebugDialogController) {
            dialogController.resetSubscriptions()
        }

        fun showServerEdit(dialogController: DebugDialogController, id: String, title: String) {
            dialogController.showServerEditDialog(id, title)
        }

        fun getHost(dialogController: DebugDialogController): OverflowMenuController {
            return dialogController.host
        }

        /**
         * The dialog and which arguments are not used. The save depends only on the id and the
         * current text.
         */
        private fun onServerInputOk(dialogController: DebugDialogController, id: String, input: EditText, dialog: DialogInterface?, which: Int) {
            dialogController.saveServerName(id, input.text.toString())
        }

        private fun onServerInputCancel(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }

        private fun onServerInputFocusChanged(dialogController: DebugDialogController, view: View, hasFocus: Boolean) {
            view.post { updateSoftInput(dialogController, hasFocus, view) }
        }

        /**
         * Shows the keyboard implicitly when the view gains focus and hides it through the view's
         * window token when focus is lost.
         */
        private fun updateSoftInput(dialogController: DebugDialogController, hasFocus: Boolean, view: View) {
            val activity = dialogController.activity
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (hasFocus) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            } else {
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }
}
