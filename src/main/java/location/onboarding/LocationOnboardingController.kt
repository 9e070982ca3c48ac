/*
 * Runs the location onboarding flow. start() launches a device geolocation fix when permission is
 * already granted, and an IP-based lookup unless a cached IP location exists; the screens then
 * drive it through onExplanationNext, the permission callback and the confirmation handlers. The
 * flags and stored results decide what each task completion does: a geo fix is saved and ends
 * onboarding, while a failed fix or a denied permission falls back to the IP result, which is
 * offered for confirmation when the host is MainActivity. finishSignal reports the end, and
 * dispose() detaches listeners and cancels pending tasks.
 */
package location.onboarding

import android.content.Context
import android.os.Build
import androidx.fragment.app.Fragment
import app.activity.BaseFragment
import app.activity.BaseHostActivity
import app.common.App
import app.menu.PermissionCallback
import app.util.ThreadChecks
import app.common.AppContext
import app.log.Logger
import app.state.Devices
import locationpermission.LocationPermissions
import rs.lib.mp.event.Signal
import rs.lib.mp.task.Task
import text.StringUtils
import yo.activity.MainActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.GeoLocationRequestTask
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationInfoDownloadTask
import yo.lib.mp.model.location.LocationManager

class LocationOnboardingController(private val activity: BaseHostActivity<Fragment>) {
    /**
     * Set only at the end of start(), so task callbacks that arrive during start() can tell they
     * came early.
     */
    private var started = false
    private var finished = false
    private var geoLocationTask: GeoLocationRequestTask? = null
    private var detectedLocation: LocationInfo? = null
    /**
     * True once the geo path is out of play: permission denied, geolocation unsupported, or the
     * geo task finished; only then do IP results end onboarding or move it on.
     */
    private var permissionDenied = false
    private var ipLocationTask: Task? = null
    private var ipLocation: LocationInfo? = null
    /**
     * Blocks a second permission request while one is pending; the permission callback clears it.
     */
    private var explanationShown = false

    @JvmField
    val finishSignal = Signal<Boolean?>()
    private val locationManager: LocationManager = YoModel.locationManager
    private val context: Context = AppContext.get().context

    private fun startGeoLocationDetection() {
        Logger.i(TAG, "startGeoLocationDetection")
        // Only one geo task may exist at a time; starting again while one is pending fails this
        // assertion.
        StringUtils.assertNull(geoLocationTask, "GeoTask allready initialized")
        val geoLocationMonitor = locationManager.geoLocationMonitor
        // High accuracy is requested here and released in the finish listener after the result is
        // handled.
        geoLocationMonitor.requestHighAccuracy()

        val task = GeoLocationRequestTask(geoLocationMonitor)
        task.fastDetection = true
        // An unsuccessful finish, whether from the 5000 ms timeout or another failure, leads to
        // the IP fallback in onGeoLocationTaskFinished.
        task.timeoutMs = 5000L
        task.onFinishSignal.add({
            onGeoLocationTaskFinished(task)
            geoLocationMonitor.releaseHighAccuracy()
        })
        geoLocationTask = task
        // The start is posted to a later main-thread turn, so the listener and geoLocationTask are
        // in place before any result can arrive.
        App.get().post { task.start() }
    }

    private fun startIpLocationDetection() {
        Logger.i(TAG, "startIpLocationDetection")
        val task = locationManager.startIpLocationDetectTask()
        task.onFinishSignal.add({
            // start() sets started only after this method returns, so a result delivered at once
            // lands here and is deferred.
            if (!isStarted()) {
                // not started yet: handle the result on a later main-thread turn
                App.get().post { onIpLocationTaskFinished(task) }
                return@add
            }
            onIpLocationTaskFinished(task)
        })
        ipLocationTask = task
    }

    private fun cancelGeoLocationTask() {
        val task = geoLocationTask
        if (task != null) {
            Logger.i(TAG, "cancelGeoLocationTask")
            task.cancel()
            // A completion from a cancelled task is ignored by onGeoLocationTaskFinished anyway;
            // removing the listeners also skips the high-accuracy release.
            task.onFinishSignal.removeAll()
            geoLocationTask = null
        }
    }

    private fun continueWithIpLocation() {
        Logger.i(TAG, "continueWithIpLocation")
        // The geo task is dropped first, so a late fix cannot end onboarding after the IP path has
        // taken over.
        cancelGeoLocationTask()
        if (ipLocation != null && activity is MainActivity) {
            showConfirmationFragment()
            return
        }
        val task = ipLocationTask
        // With no IP lookup running or done, there is nothing to wait for, and the current screen
        // stays as it is.
        if (task == null) {
            return
        }
        // A finished lookup that still gave no usable path ends onboarding. A running one keeps
        // the permission screen up until onIpLocationTaskFinished calls back through
        // continueIfPermissionDenied or finishIfPermissionDenied.
        if (task.isFinished) {
            finishOnboarding()
        } else {
            // task still running, sitting tight
            showPermissionFragment()
        }
    }

    private fun finishOnboarding() {
        finished = true
        finishSignal.dispatch()
    }

    private fun onGeoLocationTaskFinished(task: GeoLocationRequestTask) {
        geoLocationTask = null
        // Set for every outcome, so IP results that arrive later act on their own.
        permissionDenied = true
        val message = "onGeoLocationTaskFinished: cancelled=" + task.isCancelled + ", success=" + task.isSuccess
        Logger.i(TAG, message)
        // Cancellation comes from cancelGeoLocationTask or dispose, whose callers have already
        // chosen the next step.
        if (task.isCancelled) return
        if (!task.isSuccess) {
            continueWithIpLocation()
            return
        }
        val locationInfo =
            task.locationInfo ?: throw NullPointerException("locationInfo is null")
        detectedLocation = locationInfo
        Logger.i(TAG, "onGeoLocationTaskFinished: locationId=${locationInfo.id}")
        // A successful fix becomes the first auto-detected location, and apply() commits it before
        // finishing.
        locationManager.addFirstAutoDetectedLocation(locationInfo)
        locationManager.apply()
        finishOnboarding()
    }

    private fun onIpLocationTaskFinished(task: LocationInfoDownloadTask) {
        Logger.i(TAG, "onIpLocationTaskFinished: cancelled=${task.isCancelled}, success=${task.isSuccess}")
        if (task.isCancelled) return

        // TODO: figure out how success == true and info == null can happen in the same time
        if (!task.isSuccess || task.info == null) {
            // While permissionDenied is false the geo path is still pending, so a failed IP lookup
            // is ignored here.
            finishIfPermissionDenied()
            return
        }
        // The check above already rules out null; the elvis only satisfies smart-cast rules for a
        // property read.
        val info = task.info ?: return
        ipLocation = info
        Logger.infoFormat(TAG, "onIpLocationDetected: %s", info.id)
        continueIfPermissionDenied()
    }

    private fun finishIfPermissionDenied() {
        if (!permissionDenied) return
        // A detected geo location means onboarding has already finished, so a late IP result does
        // nothing.
        if (detectedLocation == null) {
            finishOnboarding()
        }
    }

    private fun continueIfPermissionDenied() {
        if (!permissionDenied) return
        if (detectedLocation == null) {
            continueWithIpLocation()
        }
    }

    fun start() {
        Logger.i(TAG, "start")
        // start may run only once, and only on the main thread.
        StringUtils.assertFalse(started, "Already started")
        ThreadChecks.assertMainThread()

        if (Devices.isGeoLocationSupported()) {
            // Without permission no geo task starts here; the explanation screen asks for it
            // later.
            if (isGeoPermissionGranted) {
                locationManager.setGeoLocationOn(true);
                startGeoLocationDetection()
            }
        } else {
            // Without geolocation support the IP result is the only path, so it may act as soon as
            // it arrives.
            permissionDenied = true
        }
        val ipLocationInfo = locationManager.ipLocationInfo
        if (ipLocationInfo == null) {
            startIpLocationDetection()
        } else {
            // A cached IP location is reused without a new lookup; a null locationId makes error()
            // throw.
            val locationId = ipLocationInfo
                .locationId ?: error("Required value was null.")
            ipLocation = LocationInfoCollection.get(locationId)
        }
        started = true
    }

    fun dispose() {
        // Listeners are removed first, so cancelling the tasks cannot reach finishSignal
        // consumers.
        finishSignal.removeAll()
        val ipTask = ipLocationTask
        if (ipTask != null) {
            ipTask.cancel()
            ipTask.onFinishSignal.removeAll()
        }
        cancelGeoLocationTask()
    }

    fun createFragment(): Fragment =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LocationPermissionFragment()
        } else ExplanationFragment()


    fun onBackPressed(): Boolean {
        // Returning false lets the host handle back itself before start or after finish; every
        // other case consumes it.
        if (!this.started || finished) {
            return false
        }
        val fragment = activity.fragment as BaseFragment
        val name = fragment.logTag
        Logger.i(TAG, "onBackPressed: $name")
        // Back maps to a forward action: on the explanation it requests permission, on the
        // confirmation it declines, and on the permission screen it falls back to IP or finishes.
        when (fragment) {
            is ExplanationFragment -> onExplanationNext()
            is ConfirmationFragment -> onConfirmationNo()
            is LocationPermissionFragment -> {
                if (ipLocation != null) {
                    continueWithIpLocation()
                } else {
                    finishOnboarding()
                }
            }
        }
        return true
    }

    fun onExplanationNext() {
        Logger.i(TAG, "onExplanationNext")
        // The callback clears explanationShown, so repeated Next taps or back presses cannot stack
        // requests.
        if (explanationShown) return
        explanationShown = true
        requestLocationPermission()
    }

    fun onConfirmationYes() {
        Logger.i(TAG, "onConfirmationOk")
        val location = ipLocation
        if (location != null) {
            // Accepting the IP location switches geolocation off before adding it;
            // finishOnboarding runs even when no IP location exists.
            locationManager.setGeoLocationOn(false);
            locationManager.addFirstAutoDetectedLocation(location)
            locationManager.apply()
        }
        finishOnboarding()
    }

    fun onConfirmationNo() {
        Logger.i(TAG, "onConfirmationNoK")
        finishOnboarding()
    }

    private fun requestLocationPermission() {
        (activity as MainActivity).permissionHelper.requestPermissionsWithCallback(
            // location permission request code
            22,
            LocationPermissions.getPermissions(),
            object : PermissionCallback {
                override fun onPermissionResult(grantResults: IntArray) {
                    explanationShown = false
                    // An empty result leaves the flow where it is, but Next can be pressed again
                    // because the flag is already cleared.
                    if (grantResults.isEmpty()) {
                        return
                    }
                    this@LocationOnboardingController.onGeoLocationPermissionResult(grantResults)
                }
            }
        )
    }

    fun onGeoLocationPermissionResult(grantResults: IntArray) {
        Logger.i(TAG, "onGeoLocationPermissionResult: result=${grantResults.joinToString(", ")}")
        if (!LocationPermissions.checkGrantResults(grantResults)) {
            onGeoLocationPermissionDenied()
            return
        }
        // On grant, the permission screen stays up as a waiting view while geolocation is switched
        // on, committed and a fix is requested.
        showPermissionFragment()
        locationManager.setGeoLocationOn(true);
        locationManager.apply()
        startGeoLocationDetection()
    }

    private fun onGeoLocationPermissionDenied() {
        Logger.i(TAG, "onGeoLocationPermissionDenied")
        // Marks the geo path as out, so the IP result decides now or when its lookup completes.
        permissionDenied = true
        continueWithIpLocation()
    }

    private val isGeoPermissionGranted: Boolean
        get() = LocationPermissions.isGranted()

    private fun showPermissionFragment() {
        showFragment(LocationPermissionFragment())
    }

    private fun showConfirmationFragment() {
        showFragment(ConfirmationFragment())
    }

    private fun showFragment(fragment: BaseFragment) {
        Logger.i(TAG, "showOnboardingFragment: ${fragment.logTag}")
        activity.replaceFragment(fragment)
    }

    fun getIpLocation(): LocationInfo? = ipLocation

    fun isStarted() = started

    fun isFinished() = finished

    companion object {
        private const val TAG = "LocationOnboardingController"
    }
}
