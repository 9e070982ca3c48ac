package yo.lib.mp.model.location

import app.common.AutoRepeater
import app.common.Log2
import app.location3.LocationFix
import app.http.NetworkMonitor
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.YoModel

class SimpleGeoLocationInfoDownloader : GeoLocationInfoDownloader() {
	private var pendingLocation: LocationFix? = null
	private var locationInfoTask: LocationInfoDownloadTask? = null

	private val onAutoRetryCallback: () -> Unit = {
		Log2.log("SimpleLocationInfoDownloader.onRetry()")
		retryDownload()

	}

	private val autoRepeater = AutoRepeater(this.onAutoRetryCallback).apply {
		name = "SimpleLocationInfoDownloader"
		setEnabled(true)
	}

	private fun createLocationInfoTask(location: LocationFix, manual: Boolean): LocationInfoDownloadTask {
		val request = ServerLocationInfoRequest(location.latitude.toFloat(), location.longitude.toFloat()).apply {
			// Both the retry and the first download tag requests with this client item.
			clientItem = "iosApp"

		}
		return LocationInfoDownloadTask(request).apply {
			altitude = location.altitude
			accuracy = location.accuracy
			this.manual = manual
			setName("LocationInfoDownloadTask from SimpleLocationInfoDownloader")
		}

	}

	/**
	 * Clears all retry sources (repeater and network listener) together with the pending location,
	 * so isPending turns false.
	 */
	private fun finish() {
		this.autoRepeater.stop()
		NetworkMonitor.networkEvents.remove(this::onConnectionChange)
		this.pendingLocation = null
	}

    internal fun onConnectionChange(o: Any?) {
		if (GeoLocationMonitor.TRACE) {
			Log2.log("SimpleLocationInfoDownloader.onConnectionChange(), networkConnected=" + NetworkMonitor.isConnected())
		}
		if (NetworkMonitor.isConnected() && isPending()) {
			retryDownload()
		}

	}

    internal fun onTaskFinish(event: TaskEvent?) {
		if (event == null) throw IllegalStateException("Required value was null.")
		val task = event.task as LocationInfoDownloadTask
		// Any finished task stops the repeater before deciding whether to schedule another
		// attempt.
		this.autoRepeater.stop()
		Log2.log("SimpleLocationInfoDownloader.onTaskFinish()")
		if (task.error != null) {
			Log2.log("error=" + task.error)
		}

		if (task.isCancelled()) {
			Log2.log("cancelled")
		}

		if (task.isSuccess()) {
			val geoLocationMonitor = YoModel.locationManager.geoLocationMonitor
			val info = task.info ?: throw IllegalStateException("Required value was null.")
			geoLocationMonitor.locationInfoKnown(task.request.latitude.toDouble(), task.request.longitude.toDouble(), task.altitude, task.accuracy, info)
			this.pendingLocation = null
		}

		// Only failures reschedule; success clears the pending location and cancellation has no
		// error, so neither retries.
		if (task.error != null) {
			this.autoRepeater.scheduleNextRetry()
		}

	}

	private fun retryDownload() {
		// A still-running earlier request is cancelled first so two downloads never race to report
		// the same location.
		this.locationInfoTask?.let {
			if (it.isRunning) {
				it.cancel()
			}

		}

		// retryDownload is reached only from the auto-repeat callback and the connection handler;
		// both need a pending location, so reaching here after finish() throws.
		val pendingLocation = this.pendingLocation ?: throw IllegalStateException("Required value was null.")
		val task = createLocationInfoTask(pendingLocation, false)
		task.setOnFinishCallbackFun(this::onTaskFinish)
		task.start()
		this.locationInfoTask = task
	}

	override fun cancel() {
		val task = this.locationInfoTask
		task?.cancel()
		this.locationInfoTask = null
		finish()
	}

	/**
	 * Cancels only while a location is pending; otherwise there is nothing to stop.
	 */
	override fun dispose() {
		if (isPending()) {
			cancel()
		}

	}

	override fun download(location: LocationFix, manual: Boolean) {
		Log2.log("SimpleLocationInfoDownloader.download(), (" + location.latitude + ", " + location.longitude + ")")
		this.pendingLocation = location
		// Registered before the connectivity check so an offline call still starts the download
		// once the network returns; finish() removes the same listener.
		NetworkMonitor.networkEvents.add(this::onConnectionChange)
		// Offline: the location stays pending and no task is created until onConnectionChange sees
		// a connection.
		if (!NetworkMonitor.isConnected()) {
			return
		}

		val task = createLocationInfoTask(location, manual)
		task.setOnFinishCallbackFun(this::onTaskFinish)
		task.start()
		this.locationInfoTask = task
	}

    override fun isPending(): Boolean {
			return this.pendingLocation != null
		}

	override fun getPendingLocation(): LocationFix? = pendingLocation
}
