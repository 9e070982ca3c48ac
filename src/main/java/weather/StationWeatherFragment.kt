/*
 * Shows a station's weather text and icon from a WeatherViewModel shared at activity scope.
 * createContentView inflates the layout and subscribes stationObserver, onStart and onStop start
 * and stop the model, and onDestroyView unsubscribes. Each state update goes through applyState to
 * showStationInfo.
 */
package weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseFragment
import icons.WeatherIconBinder
import app.log.Logger
import app.data.result.Resource
import weather.settings.WeatherInfo
import weather.settings.WeatherViewModel
import yo.app.R
import views.ViewUtils

class StationWeatherFragment : BaseFragment() {
    /**
     * A null state fails checkNotNull with an IllegalStateException.
     */
    private val stationObserver: (Resource<WeatherInfo>?) -> Unit = { state ->
        applyState(checkNotNull(state))
    }
    private lateinit var viewModel: WeatherViewModel
    private lateinit var rootView: ViewGroup

    private fun applyState(state: Resource<WeatherInfo>) {
        // Text and icon are hidden first, so a state without data leaves only the progress
        // indicator, which is visible while loading.
        ViewUtils.setVisible(progressView, state.isLoading())
        ViewUtils.setVisible(textView, false)
        ViewUtils.setVisible(iconView, false)

        state.data?.let { info ->
            showStationInfo(info)
        }
    }

    private fun showStationInfo(info: WeatherInfo) {
        val hasText = !info.text.isNullOrEmpty()
        val iconRes = info.iconId

        ViewUtils.setVisible(textView, hasText)
        if (hasText) {
            textView.text = info.text
        }

        ViewUtils.setVisible(iconView, true)
        val resourceBase = WeatherIconBinder.getBaseIconId()
        // Icon resources are addressed by offset: a base of 100 and an iconId of 3 select resource
        // 103.
        iconView.setImageResource(resourceBase + iconRes)
    }

    override fun onDestroyView() {
        Logger.i("StationWeatherFragment", "onDestroyView")
        // Removing the observer before the view goes stops the activity-scoped model from calling
        // back into a discarded rootView.
        viewModel.getStationState().removeLambda(stationObserver)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        viewModel.start()
    }

    override fun onStop() {
        viewModel.stop()
        super.onStop()
    }

    override fun createContentView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        Logger.i("StationWeatherFragment", "doCreateView")
        rootView = inflater.inflate(R.layout.station_weather_fragment, group, false) as ViewGroup
        viewModel = ViewModelProvider(requireActivity()).get(WeatherViewModel::class.java)
        viewModel.getStationState().addLambda(stationObserver)
        return rootView
    }

    /**
     * Each access looks the view up again in rootView, so it works only after createContentView,
     * and !! throws if the id is missing.
     */
    private val progressView: View
        get() = rootView.findViewById<View>(R.id.progress)!!

    private val textView: TextView
        get() = rootView.findViewById<TextView>(R.id.text)!!

    private val iconView: ImageView
        get() = rootView.findViewById<ImageView>(R.id.icon)!!
}
