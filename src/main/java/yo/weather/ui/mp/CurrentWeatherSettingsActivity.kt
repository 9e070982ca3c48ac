/*
 * Hosts a settings screen that shows weather services, providers and stations in one RecyclerView.
 * The view model owns all list data, and the activity only renders it. initContent wires
 * view-model callbacks to dialogs, navigation and scrolling, and installs click handlers that turn
 * adapter positions back into provider or station indices. It then passes the intent extras to the
 * view model before the first rebuildItems. The list is rebuilt whenever the view model signals a
 * refresh, map results come back through onActivityResult, and onStart redraws the rows when the
 * license state has changed.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.BaseFragment
import app.activity.BaseHostActivity
import app.diagnostics.CrashReporter
import app.intent.fillFromIntent
import app.util.Bundle2
import app.util.ThreadChecks
import app.weather.ui.DialogHelper
import app.weather.ui.IdRes
import app.weather.ui.LayoutRes
import app.weather.ui.StationListAdapter as ProviderItemAdapter
import bundle.BundleConverter
import bundle.BundleMapper
import web.LinkOpener as LinkLauncher
import app.locale.Localizer
import app.data.result.ActivityRequest
import app.data.result.ActivityResultData
import ui.DeleteDialogRequest
import app.data.result.LoadState2
import weather.settings.CurrentWeatherSettingsViewModel
import weather.settings.ErrorListItem
import weather.settings.ItemType
import weather.settings.ListItem
import weather.settings.StationItem
import yo.lib.mp.model.YoModel
import yo.weather.ui.mp.map.StationsMapActivity

class CurrentWeatherSettingsActivity : BaseHostActivity<BaseFragment>(YoModel.buildAsyncAccess()) {
    /**
     * Both this property and recyclerView do a fresh lookup on each access, so they work only
     * after setContentView in initContent. The cast relies on the adapter that initContent
     * installs.
     */
    private val listAdapter: ProviderItemAdapter
        get() = recyclerView.getAdapter() as ProviderItemAdapter
    private val recyclerView: RecyclerView
        get() = findViewById(IdRes.list)

    private lateinit var viewModel: CurrentWeatherSettingsViewModel
    /**
     * Holds the license state seen at the last render, so onStart can tell whether it changed
     * while the screen was away.
     */
    private var unlimited = false

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(LayoutRes.currentWeatherSettings)

        val toolbar: Toolbar = findViewById(IdRes.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { this.onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        unlimited = YoModel.licenseManager.isUnlimited
        val activity = this

        viewModel = ViewModelProvider(this).get(CurrentWeatherSettingsViewModel::class.java)
        viewModel.titleEvent.observe(titleSetter)
        // A single changed item updates only its own row instead of going through the full
        // rebuildItems.
        viewModel.setItemChangeListener { listAdapter.updateItem(it) }
        viewModel.observeState { handleState(it) }
        viewModel.observeMessages { showMessage(it) }
        viewModel.setLinkListener { LinkLauncher.open(activity, Uri.parse(it)) }
        viewModel.observeMapRequests { openStationsMap(it) }
        viewModel.observeScrollRequests { scrollToItem(it) }
        viewModel.setSettingsOpener { DialogHelper.showUnlockDialog(activity) }
        viewModel.observeDialogRequests {
            val request = it
            DialogHelper.showWarningDialog(
                activity,
                request.message,
            ) { request.action?.invoke() }
        }
        viewModel.setFinishListener { finish() }

        recyclerView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        val adapter = ProviderItemAdapter()
        // Rows after the service header are providers. With the header at 0 and two providers,
        // position 2 gives providerPosition 1, the second provider. Position 3 gives
        // providerPosition 2, which fails the size check and falls through to the station math.
        adapter.providerClickHandler = fun(position: Int) {
            val serviceHeaderPosition = adapter.indexOf(checkNotNull(viewModel.serviceItem))
            val providerPosition = position - (serviceHeaderPosition + 1)
            if (providerPosition < viewModel.providerItems.size) {
                viewModel.selectProvider(viewModel.providerItems[providerPosition])
                return
            }

            // checkNotNull throws if the view model has no map item at this point.
            val stationHeaderPosition = adapter.indexOf(checkNotNull(viewModel.mapItem))
            val stationPosition = position - (stationHeaderPosition + 1)
            if (stationPosition < viewModel.stationItems.size) {
                viewModel.onStationSelected(viewModel.stationItems[stationPosition])
            }
        }

        // The map header is present only when loaded stations exist, so a click without it is
        // reported and ignored. A negative offset throws. An offset past the list records the
        // sizes as crash keys before throwing.
        adapter.setStationClickHandler { globalPosition ->
            val stationHeaderPosition = adapter.indexOf(checkNotNull(viewModel.mapItem))
            if (stationHeaderPosition == -1) {
                CrashReporter.recordException(IllegalStateException("onItemClick(), stationHeaderPosition is -1"))
                return@setStationClickHandler
            }
            val stationPosition = globalPosition - (stationHeaderPosition + 1)
            check(!(stationPosition < 0)) { "Unexpected stationPosition = $stationPosition" }
            if (stationPosition > viewModel.stationItems.size - 1) {
                CrashReporter.setIntKey("stationItems.size", viewModel.stationItems.size)
                CrashReporter.setIntKey("stationHeaderPosition", stationHeaderPosition)
                CrashReporter.setIntKey("globalPosition", globalPosition)
                error("position > stationItems.size - 1")
            }
            val station = viewModel.stationItems[stationPosition]
            viewModel.onStationClicked(station)
        }

        // Only station rows react to this listener, and they request removal of that station.
        adapter.setItemClickListener { item -> if (item is StationItem) viewModel.onStationRemoveRequested(item) }
        adapter.setReloadListener { viewModel.refreshStations() }
        adapter.setRetryListener { viewModel.onLinkClick() }
        adapter.setProviderPickListener { viewModel.onStationMapClick() }

        recyclerView.adapter = adapter
        // Extras are converted to a Bundle2 map, or null when the intent has none. This runs after
        // the adapter is installed, so view-model callbacks fired during init can find the
        // adapter.
        viewModel.initWithArguments(intent.extras?.let { Bundle2(BundleMapper.toMap(it)) })

        // The listener is registered after init, and the explicit call that follows draws the
        // initial state.
        viewModel.setRefreshListener { rebuildItems() }
        rebuildItems()
    }

    override fun onPreDestroy() {
        // Removal works because titleSetter is one stored function instance, the same one
        // registered in initContent.
        viewModel.titleEvent.removeObserver(titleSetter)
        listAdapter.items.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that are not OK reach neither the view model nor super. Every OK result goes to
        // onStationMapResult, whatever its request code.
        if (resultCode != RESULT_OK) return
        val result = ActivityResultData(requestCode, resultCode)
        result.fillFromIntent(data)
        viewModel.onStationMapResult(result)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // The view model gets the first chance and consumes the press by returning true. The
        // toolbar's navigation button also comes through here.
        if (viewModel.onBackPressed()) return
        super.onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        // The license manager is read only once the async model access is ready.
        if (!isAsyncReady) return

        if (unlimited != YoModel.licenseManager.isUnlimited) {
            unlimited = YoModel.licenseManager.isUnlimited
            // The adapter rebinds every row after the license state flips.
            listAdapter.notifyDataSetChanged()
        }
    }

    private fun openStationsMap(request: ActivityRequest) {
        // Only the station map request (code 11) is handled here
        if (request.requestCode != 11) return

        val intent = Intent(this, StationsMapActivity::class.java)
        // When the request carries no bundle map, no activity is started.
        val bundle = request.bundle?.map?.let { BundleConverter.toBundle(it) }
        if (bundle != null) {
            intent.putExtras(bundle)
            startActivityForResult(intent, request.requestCode)
        }
    }

    private fun scrollToItem(item: ListItem) {
        val index = listAdapter.indexOf(item)
        // An item that is not in the current list, for example after a rebuild, is ignored.
        if (index < 0) {
            return
        }
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        // Offset 0 places the item at the top of the visible area.
        layoutManager.scrollToPositionWithOffset(index, 0)
    }

    private fun handleState(request: DeleteDialogRequest) {
        DialogHelper.showConfirmDialog(
            this,
            request.message,
            { request.action?.invoke() },
            OnPrimaryCallback(request),
            OnSecondaryCallback(request)
        )
    }

    private fun showMessage(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        // The answer is routed to the view model, which decides what confirming or declining the
        // provider does.
        builder.setPositiveButton(Localizer.localize("Yes")) { _, _ -> viewModel.onProviderConfirmed() }
        builder.setNegativeButton(Localizer.localize("No")) { _, _ -> viewModel.onProviderDeclined() }

        val dialog = builder.create()
        dialog.show()
    }

    private fun rebuildItems() {
        // The adapter's backing list is mutated and notified here, so this must run on the main
        // thread.
        ThreadChecks.assertMainThread()

        val status = viewModel.stationListSummary
        val list = listAdapter.items
        // Row order is: service item, providers, then stations by load state. PROGRESS adds one
        // loading row. ERROR adds the stations, the add row and a Retry error row. Otherwise, an
        // empty list gets only the add row. With two providers and three stations you get 8 rows:
        // the map header at 3 and stations at 4 to 6.
        list.clear()
        list.add(viewModel.serviceItem)
        list.addAll(viewModel.providerItems)
        val stationItems = viewModel.stationItems
        if (status == LoadState2.PROGRESS) {
            list.add(ListItem(ItemType.TYPE_LOADING))
        } else if (status == LoadState2.ERROR) {
            list.addAll(stationItems)
            list.add(viewModel.addStationItem)
            list.add(ErrorListItem(Localizer.localize("Retry"), Localizer.localize("Error")))
        } else {
            if (viewModel.stationItems.isEmpty()) {
                list.add(viewModel.addStationItem)
            } else {
                list.add(viewModel.mapItem)
                list.addAll(stationItems)
                list.add(viewModel.addStationItem)
            }
        }
        listAdapter.notifyDataSetChanged()
    }

    /**
     * Kept as a property so that the same function instance can be both observed and removed.
     */
    private val titleSetter = fun(it: String) { setTitle(it) }
}
