/*
 * Hosts a picker-mode LocationSearchFragment and turns its controller events into activity
 * behavior. A selected location becomes the activity result and closes the screen. Activity
 * requests with code 13 open LocationPropertiesActivity, and its result is passed back to the
 * fragment. The ActivityResultController is created in initContent, and both handleEvent and
 * onActivityResult rely on it.
 */
package yo.location.ui.mp.search

import app.menu.ActivityResultController
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import yo.app.R
import app.activity.BaseHostActivity
import app.data.result.ActivityRequest
import bundle.BundleConverter
import yo.location.ui.mp.properties.LocationPropertiesActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager

class LocationPickerActivity : BaseHostActivity<LocationSearchFragment>(
    YoModel.buildAsyncAccess(), R.id.location_picker,
) {
    private lateinit var activityResultController: ActivityResultController

    private fun handleEvent(event: ActivityRequest) {
        // Requests with any other code are ignored.
        if (event.code == 13) {
            // The request bundle must be present; its map becomes the extras of the properties
            // screen.
            val intent = Intent(this, LocationPropertiesActivity::class.java).putExtras(BundleConverter.toBundle(checkNotNull(event.bundle).toMap()))
            // Each result reaches the fragment under request code 13, so it can be matched to this
            // request.
            activityResultController.resultEvent.addLambda { onActivityResult: ActivityResultController.ActivityResult? ->
                if (onActivityResult != null) {
                    val fragment = supportFragmentManager.findFragmentById(R.id.location_picker) as LocationSearchFragment?
                    fragment?.onActivityResult(
                        13,
                        onActivityResult.resultCode,
                        onActivityResult.data
                    )
                }
            }
            activityResultController.startFromActivity(this, intent)
        }
    }

    private fun addRecentLocation(id: String?, isHome: Boolean) {
        // Nothing is recorded for a null or empty id, for home, or for an id already in the recent
        // list. Otherwise the id is added, older entries are purged and apply() is called on the
        // manager.
        if (id.isNullOrEmpty()) return
        if (isHome) return
        val locationManager: LocationManager = YoModel.locationManager

        if (locationManager.hasRecent(id)) return
        locationManager.addRecentAndPurgeOld(id)
        locationManager.apply()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(R.layout.location_picker_activity)
        activityResultController = ActivityResultController()
    }

    override fun createFragment(savedInstanceState: Bundle?): LocationSearchFragment {
        val fragment = LocationSearchFragment.newPickerInstance()

        fragment.controller.onActivityRequest.addLambda { event: ActivityRequest? ->
            if (event != null) {
                handleEvent(event)
            }
        }
        fragment.controller.onLocationSelected.addLambda { info ->
            checkNotNull(info)
            addRecentLocation(info.locationId, info.isHome)
            val data = Intent()
            // Home is returned as the literal "#home" rather than its own id.
            data.putExtra("locationId", if (info.isHome) "#home" else info.locationId)
            setResult(Activity.RESULT_OK, data)
            // An empty locationId replaces the OK result set above with a canceled one.
            if (TextUtils.isEmpty(info.locationId)) {
                setResult(Activity.RESULT_CANCELED)
            }
            finish()
            // Zero animation ids close the picker without a transition.
            overridePendingTransition(0, 0)
        }

        return fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The controller gets the first look; a true return means it consumed the result, and the
        // default handling is skipped.
        if (activityResultController.onActivityResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.location_picker) as LocationSearchFragment?
        if (fragment == null || !fragment.handleBackPressed()) {
            super.onBackPressed()
        }
        // Runs whether or not the fragment took the back press, so closing never animates.
        overridePendingTransition(0, 0)
    }

    companion object
}
