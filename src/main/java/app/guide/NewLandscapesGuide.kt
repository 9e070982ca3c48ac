/*
 * Shows newly added landscapes, then hands over to a LandscapeDiscoveryGuide. With openDialog set,
 * onLaunch shows a dialog whose Try button stays disabled until the dialog is shown, binds to the
 * NewLandscapeViewModel of the fragment in fragment_container, and receives its category list;
 * otherwise the discovery guide starts at once. A pick in the list, the Try button or cancelling
 * the dialog all lead to startGuide with a chosen landscape id, and a list that turns out empty
 * closes the dialog. Dismissal before the guide has finished removes the fragment, unsubscribes
 * both listeners and finishes the guide.
 */
package app.guide

import app.common.AppContext
import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.common.DebugFlags
import app.common.Log2
import app.common.Task2
import app.debug.MainFragment
import app.devtools.DebugMessages
import app.diagnostics.Analytics2
import app.diagnostics.CrashReporter
import app.host.YoHost
import app.pritavan.CategoryItem
import app.pritavan.LandscapeItem
import app.locale.Localizer
import app.util.CollectionUtil
import rs.lib.mp.event.EventListener
import tutorial.AbstractGuide
import yo.app.R
import yo.lib.mp.model.LocationLandscapeUtil
import yo.lib.mp.model.location.LocationManager

/**
 * Presents newly added landscapes, optionally through a dialog, and then opens
 * the landscape discovery guide with the selected landscape.
 */
class NewLandscapesGuide(host: StartupGuideController) : AbstractGuide(host) {
  /**
   * Set only in the dialog's show listener. selectLandscape, the selection listener and the
   * dismiss listener throw IllegalStateException while it is null.
   */
  private var viewModel: NewLandscapeViewModel? = null
  var openDialog: Boolean = false
  /**
   * Suppresses the debug message for an empty category list; the dialog still closes.
   */
  var isSilent: Boolean = false

  /**
   * Set when the guide answers the global "new landscapes" notification: it opens with its dialog.
   */
  var isGlobalNotification: Boolean
    get() = openDialog
    set(value) {
      openDialog = value
    }
  /**
   * Passed to the discovery guide as its scroll-to-middle flag.
   */
  private var launchedFromDialog: Boolean = false
  private var dialog: Dialog? = null
  private var tryButton: Button? = null
  private var selectedLandscapeId: String? = null

  private fun selectLandscape() {
    val viewModel = checkNotNull(viewModel)
    // Without a pick from the list, the first landscape the view model reports is opened, and the
    // guide scrolls to the middle.
    selectedLandscapeId = viewModel.getFirstLandscapeId()
    launchedFromDialog = true
    startGuide()
  }

  private fun showNewLandscapesDialog() {
    Log2.info("NewLandscapesGuide.openWelcomePhotoLandscapeCollectionsDialog()")
    Analytics2.logEvent("new_landscapes_open_intern_notif", null)
    val title = Localizer.translate("New landscapes added")
    val mainFragment: MainFragment = (host as StartupGuideController).mainFragment
    val dialogView = LayoutInflater.from(mainFragment.requireActivity()).inflate(
      R.layout.new_landscapes_dialog_layout, null
    )
    val dialogBuilder = AlertDialog.Builder(mainFragment.requireActivity())
    dialogBuilder.setView(dialogView).setTitle(title).setCancelable(true)
    val dialog = dialogBuilder.create()

    val tryButton: Button = dialogView.requireViewById(R.id.button)
    tryButton.setEnabled(false)
    tryButton.text = Localizer.translate("Try")
    this.tryButton = tryButton
    tryButton.setOnClickListener { _: View? ->
      selectLandscape()
      dialog.dismiss()
    }

    // With no FragmentManager the dialog is never shown: debug builds throw, and other builds
    // report the exception and return.
    val fragmentManager = mainFragment.fragmentManager
    if (fragmentManager == null) {
      if (DebugFlags.debugMode) {
        throw IllegalStateException("FragmentManager null in NewLandscapesGuide")
      }
      CrashReporter.logException(
        IllegalStateException("FragmentManager null in NewLandscapesGuide")
      )
      return
    }
    dialog.setOnDismissListener {
      val log = "NewLandscapesGuide"
      Log2.write(log, "dialog.onDismiss(), finished=$finished")
      // The finished check makes a dismiss that follows the guide's own finish, such as the cancel
      // in onFinish, do nothing here.
      if (finished) return@setOnDismissListener
      val fragment = fragmentManager.findFragmentById(R.id.fragment_container)
      if (fragment != null) {
        val trans = fragmentManager.beginTransaction()
        trans.remove(fragment)
        trans.commitAllowingStateLoss()
      }
      val viewModel = checkNotNull(viewModel)
      viewModel.selectedItem.removeListener(selectionListener)
      viewModel.categories.removeListener(landscapeListListener)
      this@NewLandscapesGuide.dialog = null
      finish()
    }
    // A back press or outside tap counts as accepting, so the first landscape opens.
    dialog.setOnCancelListener {
      if (finished) return@setOnCancelListener
      selectLandscape()
    }
    dialog.setOnShowListener {
      Log2.info("NewLandscapesGuide, dialog.onShow()")
      // If the activity is gone, the view model is not bound and viewModel stays null.
      if (mainFragment.isActivityDestroyed()) {
        CrashReporter
          .logException(IllegalStateException("dialog.onShow() called after parent Activity destroyed"))
        return@setOnShowListener
      }
      val fragmentManager = mainFragment.requireFragmentManager()
      val fragmentContainer = fragmentManager.findFragmentById(R.id.fragment_container)
        ?: throw IllegalStateException("Required value was null.")
      // ViewModelProvider returns the same instance to every lookup with this fragment and class,
      // so the dialog shares the fragment's categories and selections.
      val viewModel: NewLandscapeViewModel = ViewModelProvider(fragmentContainer).get(
        NewLandscapeViewModel::class.java
      )
      viewModel.selectedItem.addListener(selectionListener)
      viewModel.categories.addListener(landscapeListListener)
      val items = viewModel.categories.value
      if (items != null) {
        // If items exist, we can try
        checkNotNull(this.tryButton).setEnabled(true)
        // Without new items the dialog closes, unless verbose logging is on
        if (items.isEmpty() && !DebugFlags.verboseLog) {
          dialog.dismiss()
        }
      }
      this.viewModel = viewModel
    }
    this.dialog = dialog
    dialog.show()
  }

  private fun startGuide() {
    val h = host as StartupGuideController
    val mainFragment = h.mainFragment
    val controller = mainFragment.win
    val locationManager: LocationManager = YoHost.getInstance().model.locationManager
    // Discovery needs the home location. The switch is posted to the main thread and skipped if
    // the guide is no longer active when it runs.
    if (locationManager.selectedId != "#home") {
      AppContext.mainThread.post(object : Task2 {
        override fun run() {
          if (!active) return
          controller.selectLocation("#home", true)
        }
      })
    }
    val guide = LandscapeDiscoveryGuide(h)
    guide.title = Localizer.translate("New landscapes added")
    guide.setSelectedLandscapeId(selectedLandscapeId)
    guide.setScrollToMiddle(launchedFromDialog)
    // Queued on the discovery guide; when it fires, every landscape is marked notified for the
    // fixed home location.
    guide.pendingTasks.add(MarkNotifiedListener(locationManager))
    guide.instant = true
    guide.start()
  }

  override fun onLaunch() {
    Log2.info("NewLandscapesGuide.launch(), this.instant=$instant")
    Log2.info(
      """
                log...
                $log
                """.trimIndent()
    )
    if (openDialog) {
      showNewLandscapesDialog()
    } else startGuide()
  }

  override fun onFinish() {
    super.onFinish()
    Log2.info("NewLandscapesGuide.doFinish(), myDialog=$dialog")
    // Clearing the show listener first keeps a dialog that has not appeared yet from binding the
    // view model after the guide has ended.
    dialog?.apply {
      setOnShowListener(null)
      cancel()
    }
    // Tells the view model whether the guide completed.
    viewModel?.onGuideFinish(finished)
  }

  override fun onShow() {
    super.onShow()
    Log2.info("NewLandscapesGuide.doStart()")
  }

  private val selectionListener: EventListener<LandscapeItem?> = object : EventListener<LandscapeItem?> {
    override fun onEvent(value: LandscapeItem?) {
      checkNotNull(value)
      val viewModel = checkNotNull(viewModel)
      // The dialog closes before the discovery guide starts for the picked landscape.
      checkNotNull(dialog).dismiss()
      selectedLandscapeId = value.landscapeId
      val categoryId = value.categoryId
      // The item's categoryId must match a loaded category; if none does, checkNotNull throws.
      val item = checkNotNull(
        CollectionUtil.find(
          viewModel.categories.value,
          LandscapeIdMatcher(categoryId)
        )
      )
      // Scrolls to the middle only for picks from the category whose id is "newww".
      launchedFromDialog = item.id == "newww"
      startGuide()
    }
  }

  private val landscapeListListener: EventListener<List<CategoryItem>?> = object : EventListener<List<CategoryItem>?> {
    override fun onEvent(value: List<CategoryItem>?) {
      val list = checkNotNull(value)
      if (!isSilent) DebugMessages.showIf(list.isEmpty(), "No new items found")
      // An empty list closes the dialog; otherwise the Try button is shown and enabled.
      if (list.isEmpty()) {
        checkNotNull(dialog).dismiss()
      } else {
        val tryButton = checkNotNull(tryButton)
        tryButton.visibility = View.VISIBLE
        tryButton.isEnabled = true
      }
    }
  }

  /**
   * Matches the category whose id equals the given id; the item under test comes from the
   * Condition base.
   */
  private class LandscapeIdMatcher(private val id: String) : CollectionUtil.Condition<CategoryItem>() {
    override fun isMatch(): Boolean {
      return checkNotNull(item).id == id
    }
  }

  private class MarkNotifiedListener(private val manager: LocationManager) : EventListener<Any> {
    override fun onEvent(value: Any?) {
      LocationLandscapeUtil.markAllLandscapesNotified(manager.fixedHomeId)
    }
  }

  /** Opened on request (the new-landscapes intent): the guide starts with its dialog of new landscapes. */
  var isForced: Boolean
    get() = openDialog
    set(value) {
      openDialog = value
    }
}
