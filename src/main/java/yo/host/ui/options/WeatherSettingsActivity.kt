/*
 * Renders the weather settings screen from a WeatherSettingsViewModel. The activity listens to the
 * model's property, check-box, view-state and window-transition sources, and each event redraws
 * one view or opens a child screen. User clicks and dialog answers go back to the model, which
 * decides the next state. Listeners are added in initContent before start() and removed in
 * onPreDestroy before stop(). Results from child screens reach the model through handleResult; a
 * result that arrives before initContent has run is held in pendingRequestCode and replayed after
 * start().
 */
package yo.host.ui.options

import app.activity.BaseHostActivity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.host.YoHost
import intent.MapIntents
import app.locale.Localizer
import app.common.Log2
import app.weather.ui.ProviderLabel
import rs.lib.mp.event.EventListener
import station.StationFormatter
import views.ViewUtils
import yo.app.R
import yo.lib.mp.viewmodel.CheckBoxViewState
import yo.lib.mp.viewmodel.ViewState
import yo.lib.mp.viewmodel.WindowTransitionState
import yo.lib.view.PropertyView
import yo.lib.view.YoSwitch
import yo.weather.ui.mp.CurrentWeatherSettingsActivity
import weather.settings.PropertyViewState
import yo.weather.ui.mp.viewmodel.WeatherSettingsViewModel

class WeatherSettingsActivity : BaseHostActivity<Fragment>(
    YoHost.instance.launchListener,
) {
    /**
     * Set at the top of initContent; until then, results from child screens are buffered instead
     * of being sent to the uninitialized viewModel.
     */
    private var ready = false
    /**
     * -1 means no buffered result; a second early result overwrites the first, so only the latest
     * is replayed.
     */
    private var pendingRequestCode = -1

    private lateinit var viewModel: WeatherSettingsViewModel

    /**
     * Shared by the primary, secondary and tertiary properties; the state's id selects which view
     * is redrawn.
     */
    private val propertyListener = object : EventListener<PropertyViewState> {
        override fun onEvent(value: PropertyViewState?) {
            updateProperty(value as PropertyViewState)
        }
    }

    /**
     * Id 5 shows the full provider label for the location. Id 0 shows the formatted station when
     * the location has one, otherwise the state's own summary. Every other id uses the state's
     * summary as is.
     */
    private fun formatPropertySummary(state: PropertyViewState): CharSequence {
        val location = viewModel.locationInfo
        val id = state.id
        return when {
            id == 5 -> ProviderLabel(location).describeFull()

            id == 0 ->
                if (viewModel.locationInfo.stationInfo == null)
                    state.summary
                else
                    StationFormatter.format(checkNotNull(viewModel.locationInfo.stationInfo))

            else -> state.summary
        }
    }

    /**
     * Shared by checkBoxA, checkBoxB and checkBoxC, which are told apart by the state's id.
     */
    private val checkBoxListener = object : EventListener<CheckBoxViewState> {
        override fun onEvent(value: CheckBoxViewState?) {
            updateCheckBox(value as CheckBoxViewState)
        }
    }

    private val windowTransitionListener = object : EventListener<WindowTransitionState> {
        override fun onEvent(value: WindowTransitionState?) {
            launchSettings(value as WindowTransitionState)
        }
    }

    private val viewStateListener = object : EventListener<ViewState> {
        override fun onEvent(value: ViewState?) {
            updateReportButton(value as ViewState)
        }
    }

    /**
     * The request code both picks the target and is passed to startActivityForResult, so
     * onActivityResult hands the same code back to the model; e.g. code 3 opens
     * LocationWeatherSettingsActivity and later arrives as handleResult(3). Any other code throws.
     */
    private fun launchSettings(request: WindowTransitionState) {
        val intent = when {
            request.requestCode == 1 -> Intent(this, CurrentWeatherSettingsActivity::class.java)
            request.requestCode == 2 -> MapIntents.build(null)
            request.requestCode == 3 -> Intent(this, LocationWeatherSettingsActivity::class.java)
            else -> throw IllegalStateException("Unexpected state")
        }
        startActivityForResult(intent, request.requestCode)
    }

    /**
     * Result code 1 is what the calling screen receives when the report button is pressed.
     */
    private fun finishWithResult() {
        setResult(1)
        finish()
    }

    private fun showDecisionDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setPositiveButton(Localizer.translate("Yes")) { _: DialogInterface?, _: Int ->
            viewModel.acceptDecision()
        }
        builder.setNegativeButton(Localizer.translate("No")) { _, _ ->
            viewModel.declineDecision()
        }
        // Cancelling by back or by touching outside is treated like No.
        builder.setOnCancelListener { viewModel.declineDecision() }

        val dialog = builder.create()
        dialog.show()
    }

    private fun showRetryDialog(message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setPositiveButton(Localizer.translate("Yes")) { _, _ ->
            viewModel.acceptRetry()
        }
        builder.setNegativeButton(Localizer.translate("No")) { _, _ ->
            viewModel.cancelRetry()
        }
        val dialog = builder.create()
        // As in showDecisionDialog, cancelling is treated like No; here the listener is set on the
        // built dialog rather than the builder.
        dialog.setOnCancelListener { viewModel.cancelRetry() }
        dialog.show()
    }

    private fun updateCheckBox(state: CheckBoxViewState) {
        val ys = findViewById<YoSwitch>(getPropertyViewId(state.id))
        // The old listener is removed before isChecked is set, so this programmatic update does
        // not call back into the model.
        ys.setOnCheckedChangeListener(null)
        ys.text = state.text
        ys.isEnabled = state.enabled
        ys.setOnCheckedChangeListener(null)
        ys.isChecked = state.isChecked()
        ys.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!buttonView.isPressed) {
                return@setOnCheckedChangeListener
            }
            // The captured state is the one this switch was last drawn from.
            viewModel.setCheckBoxState(isChecked, state)
        }
    }

    private fun updateProperty(state: PropertyViewState) {
        Log2.info("WeatherSettingsActivity", "updateProperty: ${state.id}")
        val view = findViewById<PropertyView>(getPropertyViewId(state.id))
        view.setTitle(state.title)
        view.setSummary(formatPropertySummary(state))
        // Limits the summary to three lines.
        view.summary.maxLines = 3
        ViewUtils.setVisible(view, state.visible)
        // Each update replaces the click listener, so clicks report the id of the latest state.
        view.setOnClickListener { viewModel.onPropertyClick(state.id) }
    }

    private fun updateReportButton(state: ViewState) {
        val button = findViewById<Button>(R.id.report_weather_button)!!
        button.text = state.text
        button.isEnabled = state.enabled
        ViewUtils.setVisible(button, state.visible)
        button.setOnClickListener { finishWithResult() }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        // Marks the activity ready; from here on, onActivityResult forwards results directly.
        ready = true
        setContentView(R.layout.weather_settings_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        val actionBar = checkNotNull(this.supportActionBar)
        actionBar.setDisplayHomeAsUpEnabled(true)

        title = Localizer.translate("Weather")

        // Obtained through ViewModelProvider, so the same model instance is returned while this
        // activity's store lives, including across configuration changes.
        viewModel = ViewModelProvider(this).get(WeatherSettingsViewModel::class.java)

        // All listeners and dialog callbacks are attached before start(), so states the model
        // emits on start reach the views.
        viewModel.primaryProperty.addEventListener(propertyListener)
        viewModel.secondaryProperty.addEventListener(propertyListener)
        viewModel.windowTransition.addEventListener(windowTransitionListener)
        viewModel.viewState.addEventListener(viewStateListener)
        viewModel.checkBoxA.addEventListener(checkBoxListener)
        viewModel.checkBoxB.addEventListener(checkBoxListener)
        viewModel.checkBoxC.addEventListener(checkBoxListener)
        viewModel.tertiaryProperty.addEventListener(propertyListener)
        viewModel.retryDialog = { dialogState -> showRetryDialog(dialogState.text) }
        viewModel.decisionDialog = { dialogState -> showDecisionDialog(dialogState.text) }

        viewModel.start()

        // Replayed only after start(), so the model handles the result in its started state.
        val pendingRequestCode = pendingRequestCode
        if (pendingRequestCode != -1) {
            notifyResult(pendingRequestCode)
        }
    }

    override fun onPreDestroy() {
        // Removed before stop(), so states emitted while stopping do not reach views that are
        // being destroyed.
        viewModel.primaryProperty.removeEventListener(propertyListener)
        viewModel.secondaryProperty.removeEventListener(propertyListener)
        viewModel.tertiaryProperty.removeEventListener(propertyListener)
        viewModel.checkBoxA.removeEventListener(checkBoxListener)
        viewModel.checkBoxB.removeEventListener(checkBoxListener)
        viewModel.checkBoxC.removeEventListener(checkBoxListener)
        viewModel.windowTransition.removeEventListener(windowTransitionListener)
        viewModel.viewState.removeEventListener(viewStateListener)

        viewModel.stop()

        super.onPreDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results that arrive before the base class reports async readiness are dropped, not
        // buffered.
        if (!isAsyncReady()) {
            return
        }

        if (!ready) {
            pendingRequestCode = requestCode
            return
        }

        // Only the request code is forwarded; resultCode and data are not passed on.
        notifyResult(requestCode)
    }

    private fun notifyResult(requestCode: Int) {
        viewModel.handleResult(requestCode)
    }

    /**
     * Ids 0, 1 and 5 map to property rows, and 2 to 4 map to switches. Properties and check boxes
     * share one id space, and an unknown id throws IllegalArgumentException.
     */
    private fun getPropertyViewId(id: Int) = when (id) {
        0 -> R.id.current_provider_property
        1 -> R.id.forecast_provider_property
        2 -> R.id.show_water_temperature
        3 -> R.id.show_uv_index
        4 -> R.id.show_rain_chance
        5 -> R.id.location_provider_property
        else -> throw IllegalArgumentException("Unknown id $id")
    }

    companion object {

    }
}
