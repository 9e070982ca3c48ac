package yo.lib.mp.model.location

import app.common.Log2
import app.diagnostics.CrashReporter
import net.AwinHost
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import app.locale.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup
import app.util.IntFormat
import yo.lib.mp.model.server.YoServer

/**
 * Downloads server info for one location, then its parent city when the city is unknown or its
 * digest differs, and merges both into LocationInfoCollection before finishing.
 */
class LocationInfoDownloadTask(
    val request: ServerLocationInfoRequest,
): TaskGroup() {

    private var cityTask: JsonDownloadTask? = null
    private var primaryTask: JsonDownloadTask? = null
    private var primaryLocationNode: JsonObject? = null
    /**
     * Kept only to explain, in the crash message, a finish that arrives without a primary node.
     */
    private var onPrimaryTaskFinishCalled = false
    var info: LocationInfo? = null
        private set
    @JvmField
    var manual = false
    @JvmField
    var altitude: Double = Double.NaN
    @JvmField
    var accuracy: Float = Float.NaN

    init {
        threadController.checkThread()
        name = "LocationInfoDownloadTask"
        label = "Loading location details..."
    }

    private val onPrimaryTaskFinish: Task.Callback = object : Task.Callback {
        override fun onFinish(event: TaskEvent) {
            val task = event.task as JsonDownloadTask
            onPrimaryTaskFinishCalled = true
            // Failed or cancelled primary downloads are left to the task group; only success is
            // handled here.
            if (task.isSuccess) {
                if (task.json == null) {
                    CrashReporter.setBooleanKey("task.isCancelled()", task.isCancelled)
                    CrashReporter.setStringKey("task.getUri()", task.url)
                    CrashReporter.recordException(IllegalStateException("task.getJson() is null, though task is success"))
                }
                val json = task.json
                // A success with null json falls through here too and ends as an error instead of
                // a crash.
                if (json !is JsonObject) {
                    errorFinish(RsError("error", Localizer.translate("Error"), "Not a json object"))
                } else {
                    onPrimaryTaskSuccess(task, json.jsonObject)
                }
            }
        }
    }

    private val onCityTaskFinish: EventListener<TaskEvent> = object : EventListener<TaskEvent> {
        override fun onEvent(e: TaskEvent) {
            val task = (e as TaskEvent).task as JsonDownloadTask
            // Cancelling the city download cancels this whole task, since the result would lack
            // its city.
            if (task.isCancelled) {
                if (!this@LocationInfoDownloadTask.isCancelled) {
                    this@LocationInfoDownloadTask.cancel()
                }
            } else if (task.isSuccess) {
                val json = task.json
                val jsonObject = if (json != null) json.jsonObject else null
                onCityTaskSuccess(jsonObject)
            }
        }
    }

    private fun checkLandscapeUpdates(info: LocationInfo, landscapeItems1: Array<ServerLocationInfo.LandscapeItem>?) {
        val items = info.serverInfo.landscapeItems
        val landscapeItems = landscapeItems1
        if (items != null && landscapeItems != null) {
            val delta = info.requestDelta()
            // Matching relies on LandscapeItem equality; version is compared separately, so an
            // equal item with a higher version is marked for reload.
            val tmpList = listOf(*landscapeItems)
            for (item in items) {
                val index = tmpList.indexOf(item)
                // A landscape absent from the previous list is new, e.g. old [a,b] and new [a,c]
                // marks c new.
                if (index == -1) {
                    item.isNew = true
                    delta.landscapeItems.add(item)
                    Log2.debug("LocationInfoDownloadTask.checkLandscapeUpdates(), new landscape found ${item.shortId}")
                } else {
                    val old = landscapeItems[index]
                    item.isReloadRequired = false
                    if (old.version < item.version) {
                        item.isReloadRequired = true
                        delta.landscapeItems.add(item)
                    }
                }
            }
        }
    }

    private fun loadCityInfo(id: String) {
        val cityRequest = ServerLocationInfoRequest(id)
        // The city request inherits background, force-update and client item so the same cache and
        // client rules apply.
        cityRequest.isBackground = request.isBackground
        cityRequest.isForceUpdate = request.isForceUpdate
        if (request.clientItem == null) {
            CrashReporter.recordException(IllegalStateException("myRequest.clientItem missing"))
        }
        cityRequest.clientItem = request.clientItem
        cityRequest.isBackground = request.isBackground
        val urlRequest = createUrlRequest(cityRequest)
        val cityTask = JsonDownloadTask(urlRequest)
        cityTask.manual = manual
        cityTask.userCanRetryAfterError = userCanRetryAfterError
        cityTask.onFinishSignal.add(onCityTaskFinish)
        add(cityTask)
        this.cityTask = cityTask
    }

    private fun onCityTaskSuccess(json: JsonObject?) {
        val locationNode = JsonUtil.getObject(json, "l")
        // Checks json, not locationNode; a missing "l" node is passed on to the lookups below.
        if (json == null) {
            throw IllegalStateException("""
     locationNode is null, myCityTask.url=${this.cityTask?.url}, json...
     $json
     """.trimIndent())
        }
        var locationInfo = LocationInfoCollection.getOrNull( LocationId.normalizeIdOrNull(
            JsonUtil.getString(locationNode, "id")
        ))
        if (locationInfo != null) {
            locationInfo.serverInfo.readServerNode(locationNode)
            // Existing city info is refreshed in place and flagged as wholly changed.
            locationInfo.requestDelta().all = true
        } else {
            val sli = ServerLocationInfo(locationNode)
            locationInfo = LocationInfo(sli)
            LocationInfoCollection.put(locationInfo)
        }

        onDownloadFinish(locationInfo)
    }

    private fun onDownloadFinish(cityInfo: LocationInfo?) {
        // Set by onPrimaryTaskSuccess, which always runs before a city download is started.
        val locationNode = primaryLocationNode
            ?: throw IllegalStateException(
                ("myPrimaryLocationNode is null, request=$request, myOnPrimaryTaskFinishCalled=$onPrimaryTaskFinishCalled, myPrimaryTask.isSuccess()=${primaryTask?.isSuccess ?: "null"}"))
        val missedId = LocationId.normalizeIdOrNull(JsonUtil.getString(locationNode, "id"))
        // No usable id: reported and returned without setting info, so callers see info as null.
        if (missedId == null) {
            CrashReporter.setStringKey("request", request.toString())
            CrashReporter.setStringKey("node", JsonUtil.toJsonString(locationNode))
            CrashReporter.recordException(IllegalStateException("LocationInfoDownloadTask.doFinish(), node.id is null"))
            return
        }
        var locationInfo = LocationInfoCollection.getOrNull(missedId)
        var landscapeItems1: Array<ServerLocationInfo.LandscapeItem>?
        if (locationInfo != null) {
            val serverInfo = locationInfo.serverInfo
            // The previous landscape list is captured before readServerNode replaces it, to diff
            // against afterwards.
            landscapeItems1 = serverInfo.landscapeItems
            serverInfo.readServerNode(locationNode)
            locationInfo.cityInfo = cityInfo
        } else {
            val serverLocationInfo = ServerLocationInfo(locationNode)
            locationInfo = LocationInfo(serverLocationInfo)
            LocationInfoCollection.put(locationInfo)
            // A brand new location has nothing to diff, so every landscape counts as unchanged.
            landscapeItems1 = null
        }
        info = locationInfo
        if (cityInfo != null) {
            val landscapeId = locationInfo.landscapeId
            // A landscape set on the district moves to the city when the city has none, leaving it
            // on one of them only.
            if (landscapeId != null && cityInfo.landscapeId == null) {
                cityInfo.landscapeId = landscapeId
                locationInfo.landscapeId = null
            }
        }

        checkLandscapeUpdates(locationInfo, landscapeItems1)

        // Per-location changes are applied first so their deltas are pending before the collection
        // dispatches its batch.
        locationInfo.apply()
        LocationInfoCollection.apply()
    }

    private fun onPrimaryTaskSuccess( task: JsonDownloadTask, json: JsonObject?) {
        if (json == null) {
            throw IllegalStateException("json is null")
        }
        val locationNode = JsonUtil.getObject(json, "l")
        val id = LocationId.normalizeIdOrNull(JsonUtil.getString(locationNode, "id"))
        if (id == null) {
            CrashReporter.setStringKey("url", task.url)
            throw IllegalStateException("""
    id is null
    locationNode...
    ${JsonUtil.toJsonString(locationNode)}, json...
    $json
    """.trimIndent())
        }
        // Stored before any city load so onDownloadFinish can reach it from the city callback.
        primaryLocationNode = locationNode
        val cityId = JsonUtil.getString(locationNode, "city")
        val cityDigest = JsonUtil.getString(locationNode, "e_city_digest")
        val cityInfo: LocationInfo? = LocationInfoCollection.getOrNull(cityId)
        if (cityId != null) {
            if (cityInfo == null) {
                loadCityInfo(cityId)
                // Unknown city: finishing waits for the city download, whose callback calls
                // onDownloadFinish.
                return
            } else if (cityDigest != null) {
                if (cityInfo.serverInfo.digest != cityDigest) {
                    // Stale city: reloaded in the group, but finishing continues now with the
                    // cached city info.
                    loadCityInfo(cityId)
                }
            } else {
                CrashReporter.setStringKey("request", request.toString())
                CrashReporter.recordException(
                    IllegalStateException(
                        "LocationInfoDownloadTask.onPrimaryTaskSuccess(), city digest missing"
                    )
                )
            }
        }

        onDownloadFinish(cityInfo)
    }

    override fun doInit() {
        val url = createUrlRequest(request)
        val primaryTask = JsonDownloadTask(url)
        primaryTask.manual = this.manual
        primaryTask.userCanRetryAfterError = userCanRetryAfterError
        primaryTask.onFinishCallback = onPrimaryTaskFinish
        add(primaryTask)
        this.primaryTask = primaryTask
    }

    companion object {

        private fun createUrlRequest(request: ServerLocationInfoRequest): String {
            val b = YoServer.formatBaseUrlForWorldRequest()

            // Older server versions need full detail requested explicitly.
            if (YoServer.version < 2) {
                b.append("&detail=full")
            }
            val id = request.id
            // An id takes precedence over coordinates; with neither, the request goes out without
            // a location.
            if (id != null) {
                val encodedId = AwinHost.encoder.encode(id)
                b.append("&id=")
                b.append(encodedId)
            } else if (request.haveCoordinates()) {
                b.append("&lat=")
                b.append(LocationManager.formatLatitudeOrNull(request.latitude))
                b.append("&lon=")
                b.append(LocationManager.formatLongitudeOrNull(request.longitude))
            } else {
                Log2.warning("poor ServerLocationInfoRequest")
            }

            if (request.isBackground) {
                b.append("&background")
            }

            if (request.isForceUpdate) {
                // A changing timestamp makes the URL unique so cached responses are bypassed.
                val timestamp = System.currentTimeMillis()
                b.append("&no_cache=")
                b.append(timestamp)
            }
            request.clientItem?.let { b.append("&citem=" + it) }
            b.append("&output=json&format=2")
            b.append(YoServer.formatClientIdPostfix())
            return b.toString()
        }
    }
}
