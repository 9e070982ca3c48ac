/*
 * Shows a location's weather settings as a list driven by CurrentWeatherViewModel. The view model
 * pushes the title and property items through events registered in initContent. It asks the
 * activity to open the current or forecast settings screen through onActivityOpen, and list clicks
 * go back to it by position. When an opened screen returns, the items are refreshed, and
 * onPreDestroy clears the event listeners.
 */
package yo.host.ui.options

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseHostActivity
import app.host.YoHost
import location.PropertyAdapter
import bundle.BundleConverter
import app.data.result.ActivityRequest
import yo.lib.mp.model.ui.StationsInfoSummaryUtil
import uikit.PropertyItem
import weather.settings.CurrentWeatherViewModel
import weather.settings.PropertyViewState
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import yo.weather.ui.mp.ForecastWeatherSettingsActivity
import yo.app.R

class LocationWeatherSettingsActivity : BaseHostActivity<Fragment>(YoHost.instance.launchListener) {
  private lateinit var viewModel: CurrentWeatherViewModel
  private lateinit var adapter: PropertyAdapter

  private val itemClickListener = AdapterView.OnItemClickListener { parent, v, position, id -> onItemClick(parent, v, position, id) }

  override fun initContent(savedInstanceState: Bundle?) {
    setContentView(R.layout.location_weather_settings_activity)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
    setSupportActionBar(toolbar)
    toolbar.setNavigationOnClickListener { v: View -> onNavigationClicked(v) }
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    viewModel = ViewModelProvider(this).get(CurrentWeatherViewModel::class.java)
    viewModel.titleEvent.add { string: String -> title = string }
    // Listeners are attached before refresh so the first title and items reach the screen. A null
    // item list fails checkNotNull.
    viewModel.itemsEvent.add { stationItems: List<PropertyViewState>? -> populateList(checkNotNull(stationItems)) }
    viewModel.onActivityOpen = { request: ActivityRequest -> startResultActivity(request) }
    viewModel.refresh()
  }

  override fun onPreDestroy() {
    viewModel.clearEvents()
    super.onPreDestroy()
  }

  private fun populateList(stationItems: List<PropertyViewState>) {
    val itemList = ArrayList<PropertyItem>(stationItems.size)
    for (stationItem in stationItems) {
      // The level and label become strings. For level 0, the summary comes from station info when
      // the view model has any, otherwise from the item's subtitle.
      val propertyItem = PropertyItem(stationItem.level.toString(), stationItem.label.toString())
      if (stationItem.level == 0) {
        propertyItem.summary = if (viewModel.getStationInfo() != null)
          StationsInfoSummaryUtil.buildStationSummary(checkNotNull(viewModel.getStationInfo()))
        else
          stationItem.subtitle
      } else {
        propertyItem.summary = stationItem.subtitle
      }
      itemList.add(propertyItem)
    }
    // A new adapter replaces the previous one on every items event.
    adapter = PropertyAdapter(this, R.layout.property_view_item, itemList)
    listView.adapter = adapter
    listView.onItemClickListener = itemClickListener
  }

  private fun startResultActivity(request: ActivityRequest) {
    // Code 1 opens current weather settings and code 2 opens forecast settings, each with the
    // request bundle converted to extras. Any other code throws, and the code is reused as the
    // request code.
    val intent: Intent = when (request.code) {
      1 -> {
        Intent(this, CurrentWeatherSettingsActivity::class.java).putExtras(BundleConverter.toBundle(checkNotNull(request.bundle).toMap()))
      }

      2 -> {
        Intent(this, ForecastWeatherSettingsActivity::class.java).putExtras(BundleConverter.toBundle(checkNotNull(request.bundle).toMap()))
      }

      else -> {
        throw IllegalArgumentException("Unexpected code ${request.code}")
      }
    }
    @Suppress("DEPRECATION")
    startActivityForResult(intent, request.code)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Results that arrive before the async setup is ready are dropped without reaching the base
    // class.
    if (!isAsyncReady) return
    viewModel.refreshItems()
    super.onActivityResult(requestCode, resultCode, data)
  }

  private val listView: ListView
    get() = findViewById(R.id.list)!!

  private fun onNavigationClicked(view: View) {
    onBackPressed()
  }

  private fun onItemClick(parent: AdapterView<*>?, v: View, position: Int, id: Long) {
    // The position is passed unchanged, so it must match the order of the items last given to
    // populateList.
    viewModel.onItemClick(position)
  }
}
