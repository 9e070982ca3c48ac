/*
 * Shows and edits one location's properties by mirroring the state of a LocationViewModel and
 * passing user actions back to it. onCreate builds the view model and its permission checker,
 * doCreateView inflates the layout and subscribes to every view model stream, and onViewCreated
 * then starts the view model with the fragment arguments. The view model replies through those
 * streams with view state or requests: permissions, activities, dialogs and the result returned to
 * the caller. Views are always looked up in rootView, so it must be inflated before any stream
 * emits. The landscape picker is launched and answered under request code 12.
 */
package app.location

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import app.activity.BaseFragment
import app.common.DebugFlags
import yo.app.R
import app.common.Log2
import app.globals.SafStorage
import app.location2.CheckableState
import app.location2.LabelState
import app.location2.LocationRow
import app.location2.LocationViewModel
import app.location2.ToggleState
import app.menu.IntentFactory
import app.menu.Permission
import app.textinput.TextInputDialog
import app.display.DisplayUtils2
import app.util.Bundle2
import bundle.BundleMapper
import weather.StationWeatherFragment
import app.locale.Localizer
import app.log.Logger
import permission.ui.ActivityPermissionChecker
import permission.ui.PermissionUiController
import locationpermission.LocationPermissions
import app.data.result.ActivityRequest
import app.data.result.PermissionDialogRequest
import views.ViewUtils
import yo.lib.mp.model.location.climate.SeasonMap
import yo.lib.view.YoSwitch

/**
 * No location data is stored here; each section is redrawn from view model values, and the view
 * model is scoped to this fragment by ViewModelProvider(this).
 */
class LocationPropertiesFragment : BaseFragment() {
    private lateinit var viewModel: LocationViewModel
    /**
     * Assigned in doCreateView; every update method searches it with findViewById, so an observer
     * firing before inflation would throw.
     */
    private lateinit var rootView: ViewGroup

    init {
        logTag = "LocationPropertiesFragment"
    }

    /**
     * Built with the fragment at construction. It keeps callbacks under their request codes, and
     * onRequestPermissionsResult consults it by code.
     */
    private val permissionHelper: PermissionUiController = PermissionUiController(this)
    /**
     * Holds only the rename dialog; its dismiss callback clears it and onStop dismisses it.
     */
    private var dialog: AlertDialog? = null

    /**
     * Section visibility follows a debug flag, while header and value are enabled only when
     * labelState.isEnabled is true.
     */
    private fun updateSeasonOverride(labelState: LabelState) {
        rootView.findViewById<View>(R.id.season_override_section)!!.visibility = if (DebugFlags.showSeasonOverride) View.VISIBLE else View.GONE

        val seasonOverrideHeader = rootView.findViewById<TextView>(R.id.season_override_header)!!
        seasonOverrideHeader.text = Localizer.translate("Override current season")
        seasonOverrideHeader.setOnClickListener { onSeasonOverrideClick(it) }

        val homeText = rootView.findViewById<TextView>(R.id.home)!!
        homeText.setOnClickListener { onHomeClick(it) }
        homeText.text = labelState.text
        val switch = getOverrideSwitch()
        // The listener is detached before isChecked is set, so a state pushed from the view model
        // is not echoed back as a user toggle through onOverrideSeasonCheckedChange; it is
        // reattached right after.
        switch.setOnCheckedChangeListener(null)
        switch.isChecked = labelState.isEnabled
        switch.setOnCheckedChangeListener { buttonView, isChecked -> onSeasonOverrideToggled(buttonView, isChecked) }

        setButtonsEnabled(labelState.isEnabled)
    }

    private fun onSeasonOverrideClick(v: View) {
        viewModel.onOverrideSeasonClick()
    }

    private fun onHomeClick(view: View) {
        viewModel.onSeasonValueClick()
    }

    /**
     * Only the first entry of request.permissions is checked; anything but LOCATION throws Error.
     * The request's own list is then replaced by the full set from
     * LocationPermissions.getPermissions().
     */
    private fun handlePermissionRequest(request: PermissionDialogRequest) {
        if (request.permissions[0] != Permission.LOCATION) {
            throw Error("Unsupported permission " + request.permissions[0])
        }
        val locationPermissions = LocationPermissions.getPermissions()
        // A request without a callback fails here with IllegalStateException before any system
        // prompt is shown.
        val callback = checkNotNull(request.callback)
        permissionHelper.requestPermissionsWithCallback(request.requestCode, locationPermissions, callback)
    }

    /**
     * The result is only stored on the host activity with RESULT_OK; it reaches the caller once
     * the activity finishes, which happens through the activity event observer in doCreateView.
     */
    private fun returnLocationResult(locationResult: LocationResult) {
        val intent = Intent()
        intent.putExtra("extra_location_id", locationResult.locationId)
        intent.putExtra("exta_location_changed", locationResult.changed)
        intent.putExtra("extra_location_renamed", locationResult.renamed)
        Logger.i(logTag, "onResult: $locationResult")
        requireActivity().setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Code 12 opens the landscape picker and code 11 opens location settings; other codes are
     * ignored.
     */
    private fun handleActivityAction(request: ActivityRequest) {
        val action = request.code
        if (action == 11) {
            DisplayUtils2.openLocationSettings(requireActivity())
            DisplayUtils2.openLocationSettings(requireActivity())
        } else if (action == 12) {
            startLocationPicker()
        }
    }

    private fun onSeasonOverrideToggled(buttonView: CompoundButton, isChecked: Boolean) {
        viewModel.onOverrideSeasonCheckedChange(isChecked)
    }

    private fun onNavigationClick(v: View) {
        onBackPressed()
    }

    private fun onUseCurrentToggled(buttonView: CompoundButton, isChecked: Boolean) {
        viewModel.onUseCurrentLocationCheckedChange(isChecked)
    }

    private fun onLandscapeClicked(v: View) {
        viewModel.onLandscapeClick()
    }

    /**
     * Request code 12 must match the check in onActivityResult, or the picked landscape is
     * dropped.
     */
    private fun startLocationPicker() {
        val intent = IntentFactory.createPickLandscapeIntent(viewModel.getLandscapeId())
        startActivityForResult(intent, 12)
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        rootView.findViewById<View>(R.id.season_override_header)!!.isEnabled = enabled
        rootView.findViewById<View>(R.id.home)!!.isEnabled = enabled
    }

    /**
     * Builds a package Uri from this app's package name and opens its system application details
     * screen.
     */
    private fun openAppSettings(dialog: DialogInterface, which: Int) {
        val context = requireContext()
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
        startActivity(intent)
    }

    /**
     * Has only a positive button, labelled with the app's own label through Localizer.format,
     * which opens app settings.
     */
    private fun showLocationRestrictedDialog() {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(
            Localizer.translate("Location access restricted for YoWindow.")
                    + " "
                    + Localizer.translate("Enable location access in YoWindow system settings.")
        )
        builder.setPositiveButton(Localizer.format("Open {0}", requireContext().applicationInfo.loadLabel(requireContext().packageManager))) { dialog, which -> openAppSettings(dialog, which) }
        val dialog = builder.create()
        dialog.show()
    }

    private fun cancelDialog(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }

    /**
     * Runs before doCreateView, so the view model already exists when the observers are added.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(LocationViewModel::class.java)
        viewModel.setPermissionChecker(ActivityPermissionChecker(requireActivity(), SafStorage.storageMigrator))
        setOptionsMenuEnabled(true)
    }

    /**
     * Null values are skipped on most streams, while the location id stream asserts non-null.
     */
    override fun doCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.location_properties_fragment, container, false) as ViewGroup

        val activity = this.activity as AppCompatActivity
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)!!
        // The toolbar becomes the support action bar, so the options menu built in
        // onCreateOptionsMenu appears on it.
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onNavigationClick(it) }

        val actionBar = activity.supportActionBar

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        viewModel.getTitle().add { s -> setTitle(s) }
        viewModel.getHomeState().add { updateHomeSection() }
        viewModel.getActivityRequest().add { a ->
            if (a != null) {
                handleActivityAction(a)
            }
        }
        // Any activity event closes the host activity, delivering a result stored earlier by
        // returnLocationResult.
        viewModel.getActivityEvent().add { activity.finish() }
        val permissionObs = viewModel.getPermissionRequest()
        permissionObs.add { a ->
            if (a != null) {
                handlePermissionRequest(a)
            }
        }
        viewModel.getLocationRestrictedEvent().add { showLocationRestrictedDialog() }
        viewModel.getResult().add { locationResult ->
            if (locationResult != null) {
                returnLocationResult(locationResult)
            }
        }
        // Invalidating the menu makes onCreateOptionsMenu run again and read the new ToggleState.
        viewModel.getMenuState().add { requireActivity().invalidateOptionsMenu() }
        viewModel.getRenameRequest().add { name ->
            if (name != null) {
                showRenameDialog(name)
            }
        }
        viewModel.getLandscapeName().add { landscape ->
            if (landscape != null) {
                updateLandscape(landscape)
            }
        }
        viewModel.getSeasonOverrideState().add { state ->
            if (state != null) {
                updateSeasonOverride(state)
            }
        }
        viewModel.getSeasonPickerRequest().add { state ->
            if (state != null) {
                showSeasonPicker(state)
            }
        }
        viewModel.getSeasonConfirmRequest().add { state ->
            if (state != null) {
                showOverrideSeasonConfirm(state)
            }
        }
        viewModel.getWeatherItems().add {
            updateWeatherFragment()
        }

        viewModel.getLocationIdState().add { locationId ->
            updateLocationId(checkNotNull(locationId))
        }

        return rootView
    }

    /**
     * When hidden, any child fragment in the placeholder is removed; when visible, a new
     * StationWeatherFragment with this fragment's arguments replaces it, so each emission of
     * weather items rebuilds it.
     */
    private fun updateWeatherFragment() {
        val visible = viewModel.isWeatherVisible()
        val header = rootView.findViewById<TextView>(R.id.location_weather_header)!!
        ViewUtils.setVisible(header, visible)
        if (!visible) {
            val fragment = childFragmentManager.findFragmentById(R.id.location_weather_ph)
            if (fragment != null) {
                childFragmentManager.beginTransaction()
                    .remove(fragment)
                    .commit()
            }
        } else {
            header.text = Localizer.translate("Weather")
            val weatherFragment = StationWeatherFragment()
            weatherFragment.arguments = arguments
            childFragmentManager.beginTransaction()
                .replace(R.id.location_weather_ph, weatherFragment)
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The menu is cleared first because invalidation reruns this method, and inflating again
        // would duplicate the items.
        menu.clear()
        // The cast throws if the menu state is null or of another type.
        val itemState = viewModel.getMenuState().value as ToggleState
        inflater.inflate(R.menu.locationviewfragment_menu, menu)
        val renameMenuItem = menu.findItem(R.id.action_rename)
        renameMenuItem.title = Localizer.translate("Rename")
        renameMenuItem.isVisible = itemState.isFlagA
        val makeHomeMenuItem = menu.findItem(R.id.action_make_home)
        makeHomeMenuItem.title = Localizer.translate("Set as Home")
        makeHomeMenuItem.isVisible = itemState.isFlagB
    }

    override fun onDestroyView() {
        viewModel.dispose()
        super.onDestroyView()
    }

    /**
     * Returns true for the two handled items; all others go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_make_home) {
            viewModel.onMakeHomeClick()
            return true
        }
        if (item.itemId == R.id.action_rename) {
            viewModel.onRenameClick()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Returns early when the section is hidden, leaving its inner views untouched. The icon is the
     * blue home when checked and the grey one otherwise.
     */
    private fun updateHomeSection() {
        val value = checkNotNull(viewModel.getHomeState().value) as CheckableState
        Logger.i(logTag, "updateHomeSection: $value")
        val homeSection = rootView.findViewById<View>(R.id.home_properties)!!
        ViewUtils.setVisible(homeSection, value.isVisible)
        if (!value.isVisible) {
            return
        }
        val homeIcon = homeSection.findViewById<ImageView>(R.id.image_home)!!
        homeIcon.setImageResource(if (value.isChecked) R.drawable.ic_location_home_blue_24dp else R.drawable.ic_home_variant_grey_24dp)
        val useCurrentSwitch = homeSection.findViewById<YoSwitch>(R.id.use_current)!!
        useCurrentSwitch.setText(Localizer.translate("Use current location"))
        // Same detach and reattach pattern as the override switch, so setting the state does not
        // call onUseCurrentLocationCheckedChange.
        useCurrentSwitch.setOnCheckedChangeListener(null)
        useCurrentSwitch.setChecked(value.isChecked)
        useCurrentSwitch.setOnCheckedChangeListener { buttonView, isChecked -> onUseCurrentToggled(buttonView, isChecked) }

        val label = homeSection.findViewById<TextView>(R.id.home_label)!!
        label.text = value.text
    }

    /**
     * OK confirms the override. Cancel calls cancel(), which also fires the cancel listener, so
     * the Cancel button and the back key both turn the switch off.
     */
    private fun showOverrideSeasonConfirm(name: String) {
        val warning = Localizer.translate("Warning").uppercase()
        val message = Localizer.format("Do you really want to override the season for {0}?", name)
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)
        builder.setTitle(warning)
        builder.setPositiveButton("OK") { dialog, which -> confirmOverride(dialog, which) }
        builder.setNegativeButton(Localizer.translate("Cancel")) { dialog, which -> cancelDialog(dialog, which) }
        builder.setOnCancelListener { dialog -> onOverrideDialogCancelled(dialog) }
        builder.create().show()
    }

    private fun confirmOverride(dialog: DialogInterface, which: Int) {
        viewModel.onOverrideSeasonConfirmed()
    }

    private fun onOverrideDialogCancelled(dialog: DialogInterface) {
        // The switch listener is still attached, so this also reports false to the view model
        // through onOverrideSeasonCheckedChange.
        getOverrideSwitch().isChecked = false
    }

    private fun onSeasonPickerCancelled(dialog: DialogInterface?) {
        getOverrideSwitch().isChecked = false
    }

    /**
     * The index is the row position, which follows the order of SeasonMap.SEASONS used to build
     * the labels.
     */
    private fun onSeasonSelected(dialog: DialogInterface, index: Int) {
        dialog.dismiss()
        viewModel.onSeasonSelected(index)
    }

    private fun getOverrideSwitch(): SwitchCompat {
        // The cast throws if the override_season view is not a SwitchCompat.
        return rootView.findViewById<View>(R.id.override_season)!! as SwitchCompat
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only codes the helper registered through handlePermissionRequest are routed to it; the
        // rest go to the superclass.
        if (permissionHelper.hasCallback(requestCode)) {
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * The view model is started here, after the observers exist, so its first emissions reach the
     * views. Without arguments it is never started.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        rootView.findViewById<View>(R.id.advanced_section)!!.visibility = if (DebugFlags.showAdvanced) View.VISIBLE else View.GONE
        rootView.findViewById<TextView>(R.id.advanced_header)!!.text = Localizer.translate("Advanced")
        val arguments = arguments
        if (arguments != null) {
            viewModel.start(Bundle2(BundleMapper.toMap(arguments)))
        }
    }

    private fun updateLandscape(landscape: String) {
        rootView.findViewById<TextView>(R.id.landscape_header)!!.text = Localizer.translate("Landscape")
        rootView.findViewById<TextView>(R.id.landscape)!!.text = landscape
        rootView.findViewById<View>(R.id.landscape_section)!!.setOnClickListener { onLandscapeClicked(it) }
    }

    /**
     * The id block is shown only when a location is set; otherwise its texts are left as they
     * were.
     */
    private fun updateLocationId(value: LocationRow) {
        ViewUtils.setVisible(rootView.findViewById<View>(R.id.locationIdBlock)!!, value.isLocationSet)
        if (value.isLocationSet) {
            rootView.findViewById<TextView>(R.id.locationid_header)!!.text = value.label
            rootView.findViewById<TextView>(R.id.locationid)!!.text = value.text
        }
    }

    override fun onStop() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
        super.onStop()
    }

    /**
     * The last buildDialog argument is passed as written. Because buildDialog may return null,
     * show() is called null-safely, and the field may then stay null.
     */
    private fun showRenameDialog(name: String?) {
        val dialog = TextInputDialog(requireActivity())
        dialog.dismissCallback = { this.dialog = null }
        dialog.confirmCallback = { text -> viewModel.rename(text) }
        val menuDialog = dialog.buildDialog(Localizer.translate("Rename"), Localizer.translate("Name"), name, 1)
        this.dialog = menuDialog
        menuDialog?.show()
    }

    /**
     * The array size comes from SEASON_NAMES, but row i reads SeasonMap.SEASONS[i], so SEASONS
     * needs at least as many entries. selectedId marks the checked row.
     */
    private fun showSeasonPicker(selectedId: Int) {
        val nameCodes = SeasonMap.SEASON_NAMES
        val seasons = arrayOfNulls<String>(nameCodes.size)
        for (i in seasons.indices) {
            val seasonCode = nameCodes.get(SeasonMap.SEASONS[i])
            seasons[i] = Localizer.translate(seasonCode ?: "")
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Localizer.translate("Override current season"))
        builder.setSingleChoiceItems(seasons, selectedId) { dialog, which -> onSeasonSelected(dialog, which) }
        // Backing out of the picker turns the override switch off, which is reported to the view
        // model like a user toggle.
        builder.setOnCancelListener { dialog -> onSeasonPickerCancelled(dialog) }
        val menuDialog = builder.create()
        menuDialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log2.i(logTag, "onActivityResult: request=$requestCode, result=$resultCode")
        // Only code 12 with RESULT_OK is handled. A missing selectedLandscapeId extra returns at
        // once and skips the superclass call.
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            val selectedLandscapeId = data?.getStringExtra("selectedLandscapeId") ?: return
            viewModel.onLandscapeSelected(selectedLandscapeId)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Always reports the back press as handled; the screen closes only through the view model's
     * activity event.
     */
    override fun onBackPressed(): Boolean {
        viewModel.onBackPressed()
        return true
    }
}
