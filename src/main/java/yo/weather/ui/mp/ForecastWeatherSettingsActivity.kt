/*
 * Hosts the forecast weather provider settings screen: it sets up the toolbar, binds a
 * ForecastSettingsViewModel, feeds it the intent extras, and lists the view model's provider items
 * vertically. A list click goes to viewModel.onItemSelected. The view model answers through two
 * callbacks: onConfirmRequest, shown as a Yes/No dialog, and onFinished, which closes the
 * activity. The title listener added in initContent is removed in onPreDestroy, so these two calls
 * must stay paired.
 */
package yo.weather.ui.mp

import android.app.AlertDialog
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.Bundle2
import app.weather.ui.IdRes
import app.weather.ui.LayoutRes
import app.weather.ui.ProviderItemsAdapter
import ui.DeleteDialogRequest
import app.activity.BaseHostActivity
import app.locale.Localizer
import bundle.BundleMapper
import weather.settings.ForecastSettingsViewModel
import weather.settings.ProviderItem
import yo.lib.mp.model.YoModel

class ForecastWeatherSettingsActivity : BaseHostActivity<Fragment> {

    internal lateinit var viewModel: ForecastSettingsViewModel
    private lateinit var recyclerView: RecyclerView

    /**
     * Kept as a field so that removeListener in onPreDestroy gets the same instance that was
     * added; a fresh lambda there would not match.
     */
    private val titleObserver: (String) -> Unit = { title ->
        setTitle(title)
    }

    constructor() : super(YoModel.buildAsyncAccess())

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(LayoutRes.forecast_weather_settings_activity)

        val toolBar: Toolbar = findViewById<Toolbar>(IdRes.toolbar)!!
        setSupportActionBar(toolBar)
        // Toolbar navigation goes through onBackPressed, so the confirm check below also applies
        // to the up arrow.
        toolBar.setNavigationOnClickListener { onBackPressed() }
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel = ViewModelProvider(this)[ForecastSettingsViewModel::class.java]
        viewModel.onConfirmRequest = {
            showMessage(it)
        }
        viewModel.onFinished = {
            finish()
        }
        viewModel.title.addListener(titleObserver)

        // With no extras, loadArguments receives null; otherwise the extras are converted to a map
        // and wrapped in Bundle2.
        viewModel.loadArguments(intent.extras?.let { Bundle2(BundleMapper.toMap(it)) })

        recyclerView = findViewById<RecyclerView>(IdRes.list)!!
        recyclerView.layoutManager = LinearLayoutManager(
            this,
            RecyclerView.VERTICAL,
            false
        )
        val adapter = ProviderItemsAdapter()
        recyclerView.adapter = adapter
        adapter.setItems(viewModel.providerItems)
        // The click index is looked up in the same providerItems list that was handed to the
        // adapter, so positions in both must match.
        adapter.onItemClick = { index: Int ->
            val item = viewModel.providerItems[index] as ProviderItem
            viewModel.onItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // When confirmApply returns true the back press is consumed and the activity stays open.
        if (viewModel.confirmApply()) return
        super.onBackPressed()
    }

    internal fun showMessage(request: DeleteDialogRequest) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(request.message)
        // Yes resets location settings and No applies the changes but keeps the location;
        // dismissing the dialog without a button calls neither.
        builder.setPositiveButton(Localizer.translate("Yes")) { _, _ -> viewModel.resetLocationSettings() }
        builder.setNegativeButton(Localizer.translate("No")) { _, _ -> viewModel.applyChangesKeepLocation() }

        val alertDialog: AlertDialog = builder.create()
        alertDialog.show()
    }

    override fun onPreDestroy() {
        viewModel.title.removeListener(titleObserver)
    }
}
