/*
 * Shows a list of location entries taken from a view model shared with the parent fragment, and
 * turns the view model's activity-request events into startActivityForResult calls. onViewCreated
 * gets the view model, subscribes the listener and binds the list, and each item click goes to
 * viewModel.onItemClick. When a started activity returns, onActivityResult passes its request code
 * back to the view model through selectItem. onDestroyView reads the lateinit viewModel, so it
 * relies on onViewCreated having run first.
 */
package app.location

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseFragment
import app.data.result.ActivityRequest
import app.location2.LocationViewModel
import app.weather.ui.LayoutRes
import app.resources2.ResIds
import app.util.Bundle2
import intents.LocationIntents
import listitem.LocationItem
import station.StationFormatter as StationInfoFormatter
import views.ViewUtils

class LocationPropertiesFragment2 : BaseFragment() {
  private lateinit var viewModel: LocationViewModel
  private var adapter: LocationListAdapter? = null

  private val listView: ListView
    get() = requireView().findViewById(ResIds.list)

  override fun onDestroyView() {
    // The view model belongs to the parent fragment and can outlive this view, so the listener
    // must be removed here or it would keep calling into a fragment that has no view.
    viewModel.getActivityRequestEvent().remove(modelListener)
    super.onDestroyView()
  }

  override fun onViewCreated(contentView: View, savedInstanceState: Bundle?) {
    // Using the parent fragment as owner gives this fragment the same view model instance as
    // anything else scoped to that parent.
    viewModel = ViewModelProvider(requireParentFragment()).get(LocationViewModel::class.java)
    viewModel.getActivityRequestEvent().add(modelListener)
    bindViews(contentView as ViewGroup)
  }

  override fun createContentView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    return inflater.inflate(LayoutRes.location_properties_fragment, container, false) as ViewGroup
  }

  private fun bindViews(container: ViewGroup) {
    val activity = requireActivity()
    val nameView = container.findViewById<TextView>(ResIds.name)
    val selectedChoice = viewModel.getLocationInfo()
    nameView.text = selectedChoice.name
    ViewUtils.setVisible(nameView, false)

    val locationItems = viewModel.getEntries().getValue().map { entry ->
      LocationItem(entry.getId(), entry.getTitle()).apply {
        // The formatted station info is preferred, and the entry's own summary is used only when
        // getStationInfo returns null.
        this.summary = entry.getStationInfo()?.let { StationInfoFormatter.format(it) } ?: entry.getSummary()
      }
    }
    val adapter = LocationListAdapter(activity, LayoutRes.location_property_item, locationItems)
    this.adapter = adapter
    listView.adapter = adapter
    // The click position is passed on unchanged, and the view and id arguments are not used.
    listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
      viewModel.onItemClick(position)
    }
  }

  private fun selectItem(position: Int) {
    viewModel.handleActivityResult(position)
  }

  companion object Factory {
    fun newInstance(locationId: String): LocationPropertiesFragment2 {
      val fragment = LocationPropertiesFragment2()
      val args = Bundle()
      // This key must match the one LocationArgsParser reads. "extra_is_home" is not set here, so
      // the parser falls back to false.
      args.putString("extra_location_id", locationId)
      fragment.setArguments(args)
      return fragment
    }
  }

  // The request code tells the view model which request has finished
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // The request codes are 13 or 14 from commandListener, and they reach the view model as a
    // position. resultCode and data are ignored.
    selectItem(requestCode)
  }

  init {
    setLogTag("WeatherPropertiesFragment")
  }

  /**
   * checkNotNull throws IllegalStateException if the view model emits a null event.
   */
  private val modelListener: (ActivityRequest?) -> Unit = { event ->
    commandListener(checkNotNull(event))
  }

  private fun commandListener(event: ActivityRequest) {
    // A missing bundle is replaced with an empty Bundle2, so the intent factories always receive
    // one.
    val bundle = event.bundle ?: Bundle2()
    // Each code is reused as its own request code so that onActivityResult can hand it back. Any
    // other code is ignored.
    when (event.code) {
      13 -> {
        val intent = LocationIntents.createAddLocationIntent(bundle)
        startActivityForResult(intent, 13)
      }
      14 -> {
        val intent = LocationIntents.createAddLocationBySpeechIntent(bundle)
        startActivityForResult(intent, 14)
      }
      else -> {}
    }

  }
}
