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
import navigation.LocationIntents
import app.data.result.ActivityRequest
import stations.StationInfoFormatter
import uikit.PropertyItem
import weather.settings.CurrentWeatherViewModel
import weather.StationItem
import yo.app.R

class LocationWeatherSettingsActivity : BaseHostActivity<Fragment>(YoHost.applicationComponent.concreteFrameworkHost) {
  private lateinit var viewModel: CurrentWeatherViewModel
  private lateinit var adapter: PropertyAdapter

  private val itemClickListener = AdapterView.OnItemClickListener { parent, v, position, id -> onItemClick(parent, v, position, id) }

  override fun initContent(savedInstanceState: Bundle?) {
    setContentView(R.layout.location_weather_settings_activity)
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    q(toolbar)
    toolbar.setNavigationOnClickListener { v: View -> onNavigationClicked(v) }
    i()?.t(true)
    viewModel = ViewModelProvider(this).get(CurrentWeatherViewModel::class.java)
    viewModel.title.observe { string: String -> title = string }
    // Every item update rebuilds the adapter from scratch; a null list throws.
    viewModel.items.observe { stationItems: List<StationItem>? -> populateList(checkNotNull(stationItems)) }
    viewModel.setActivityOpenCallback { request: ActivityRequest -> startResultActivity(request) }
    viewModel.refresh()
  }

  override fun onPreDestroy() {
    viewModel.clearEvents()
    super.onPreDestroy()
  }

  private fun populateList(stationItems: List<StationItem>) {
    val itemList = ArrayList<PropertyItem>(stationItems.size)
    for (stationItem in stationItems) {
      val propertyItem = PropertyItem(stationItem.id.toString(), stationItem.name.toString())
      // Item id 0 shows formatted station info when available, otherwise its own summary.
      if (stationItem.id == 0) {
        propertyItem.summary = if (viewModel.stationInfo2 != null)
          StationInfoFormatter.format(checkNotNull(viewModel.stationInfo2))
        else
          stationItem.summary
      } else {
        propertyItem.summary = stationItem.summary
      }
      itemList.add(propertyItem)
    }
    adapter = PropertyAdapter(this, R.layout.property_view_item, itemList)
    listView.adapter = adapter
    listView.onItemClickListener = itemClickListener
  }

  private fun startResultActivity(request: ActivityRequest) {
    // Request code 1 opens location, 2 opens source selection; the same code comes back in
    // onActivityResult.
    val intent: Intent = when (request.requestCode) {
      1 -> {
        LocationIntents.createLocationIntent(request.argument)
      }

      2 -> {
        LocationIntents.createSourceSelectorIntent(request.argument)
      }

      else -> {
        throw IllegalArgumentException("Unexpected code ${request.requestCode}")
      }
    }
    @Suppress("DEPRECATION")
    startActivityForResult(intent, request.requestCode)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Results arriving before async setup completes are ignored and the items are not refreshed.
    if (!isAsyncReady) return
    viewModel.refreshItems()
    super.onActivityResult(requestCode, resultCode, data)
  }

  private val listView: ListView
    get() = findViewById(R.id.list)

  private fun onNavigationClicked(view: View) {
    onBackPressed()
  }

  private fun onItemClick(parent: AdapterView<*>?, v: View, position: Int, id: Long) {
    viewModel.onItemClick(position)
  }
}
