package yo.location.ui.mp.search

import app.menu.ActivityResultController
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import appui.HostIds
import appui.HostLayouts
import app.activity.BaseHostActivity
import app.data.result.ActivityRequest
import scene.SceneContext
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager

class LocationPickerActivity : BaseHostActivity<LocationSearchFragment>(
    YoModel.buildAsyncAccess(), HostIds.locationPicker,
) {
    private lateinit var activityResultController: ActivityResultController

    private fun handleEvent(event: ActivityRequest) {
        // Only request code 13 is handled; others are ignored. The same code is passed back to the
        // fragment with the result.
        if (event.requestCode == 13) {
            val intent = SceneContext.createIntent()
            // A listener is added on every such request, so repeated requests stack listeners on
            // the controller.
            activityResultController.resultEvent.addLambda { onActivityResult: ActivityResultController.ResultData? ->
                if (onActivityResult != null) {
                    val fragment = getFragment()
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
        // Null or empty ids, home entries and ids already recent are not recorded.
        if (id.isNullOrEmpty()) return
        if (isHome) return
        val locationManager: LocationManager = YoModel.locationManager

        if (locationManager.hasRecent(id)) return
        locationManager.addRecentAndPurgeOld(id)
        // Persists the recent-list change.
        locationManager.apply()
    }

    override fun initContent(savedInstanceState: Bundle?) {
        setContentView(HostLayouts.locationPicker)
        activityResultController = ActivityResultController()
    }

    override fun createFragment(savedInstanceState: Bundle?): LocationSearchFragment {
        val fragment = LocationSearchFragment.newInstance()

        fragment.getController().onActivityRequest.addLambda { event: ActivityRequest? ->
            if (event != null) {
                handleEvent(event)
            }
        }
        // Selection sets the result and closes the picker with no animation.
        fragment.getController().onLocationSelected.addLambda { info ->
            checkNotNull(info)
            addRecentLocation(info.tag, info.enabled)
            val data = Intent()
            // Home is returned as "#home" instead of its tag.
            data.putExtra("locationId", if (info.enabled) "#home" else info.tag)
            setResult(Activity.RESULT_OK, data)
            // An empty tag overrides the OK result with a cancel, so callers get no location id.
            if (TextUtils.isEmpty(info.tag)) {
                setResult(Activity.RESULT_CANCELED)
            }
            finish()
            overridePendingTransition(0, 0)
        }

        return fragment
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results claimed by the controller stop here and do not reach the base class.
        if (activityResultController.dispatchResult(requestCode, resultCode, data)) {
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun handleBack() {
        val fragment = getFragment()
        // The fragment gets first chance at back; otherwise default back runs.
        if (fragment == null || !fragment.handleBackPressed()) {
            super.onBackPressed()
        }
        overridePendingTransition(0, 0)
    }

    companion object
}
