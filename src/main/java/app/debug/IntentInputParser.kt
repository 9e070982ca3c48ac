/*
 * Reads a launching Intent into the start fields inherited from StartInfo: location id, date,
 * time, live flag and whether this is a plain main launch. The location id comes first from the
 * "locationId" extra; for a VIEW intent without it, the data string is tried as JSON with a
 * "geoname_id" key, then as an http weather URL with a "location_id" query parameter. When the
 * data is not JSON, file URIs and some content URIs go to applyUri. Notification categories log
 * analytics and map the home id to "#home" before isMainLaunch is computed from all of this.
 */
package app.debug

import android.content.Intent
import android.net.Uri
import app.StartInfo
import app.content.ContentInfoResolver
import app.log.Logger
import app.diagnostics.Analytics2
import app.host.YoHost
import rs.lib.mp.json.JsonUtil
import app.sound.TimeFormat
import org.json.JSONException
import org.json.JSONObject
import rs.lib.mp.file.FileText
import yo.activity.YoActivityInputException
import yo.lib.mp.model.location.LocationId
import java.util.regex.Pattern

class IntentInputParser : StartInfo() {

    @Throws(YoActivityInputException::class)
    fun handleIntent(intent: Intent) {
        val action = intent.action
        val dataString = intent.dataString
        // An id from the extra must start with "#" (as in "#home") or "gn:"; any other value stops
        // parsing with IllegalStateException.
        locationId = intent.getStringExtra("locationId")
        if (locationId != null &&
            !locationId!!.startsWith("#") &&
            !locationId!!.startsWith("gn:")) {
            throw IllegalStateException("gn missing, id=" + locationId!!)
        }

        // VIEW intents without data, or with the literal data "error", skip the URI handling;
        // other actions go straight to the notification and time handling.
        if (Intent.ACTION_VIEW == action && dataString != null && dataString != "error") {
            var json: JSONObject? = null
            // JSON and URL lookups run only when no extra gave the id; json then stays null, so
            // the URI handling below still runs.
            if (locationId == null) {
                try {
                    json = JSONObject(dataString)
                    // Data such as {"geoname_id":"123"} yields "123", which lacks the prefix and
                    // goes through LocationId.normalizeIdOrNull, which may leave the id null.
                    locationId = JsonUtil.getString(json, "geoname_id")
                    if (locationId != null && !locationId!!.startsWith("gn:")) {
                        // id without 'gn:' prefix
                        locationId = LocationId.normalizeIdOrNull(locationId!!)
                    }
                }
                catch (e: JSONException) {
                    // Non-JSON data is not an error here; a null json sends the data string on to
                    // the URL and URI handling.
                    json = null
                }

                if (locationId == null && dataString.indexOf("http://") != -1) {
                    val url = Uri.parse(dataString)
                    val m = WEATHER_URL_PATTERN.matcher(dataString)
                    if (m.matches()) {
                        locationId = url.getQueryParameter("location_id")
                        if (locationId != null && !locationId!!.startsWith("gn:")) {
                            throw IllegalStateException("gn missing, id=" + locationId!!)
                        }
                    }
                }
            }

            if (json == null) {
                var path: String? = dataString
                if (dataString.startsWith("http://") || dataString.startsWith("https://")) {
                    // We do not support http:// and https://
                    path = null
                }

                else if (FileText.isImageUrl(dataString)) {
                    path = null
                }

                if (path != null) {
                    Logger.debug("YoActivityInput", String.format("parse: view %s", path))
                    // checkNotNull throws IllegalStateException if the intent has no data Uri.
                    val data = checkNotNull(intent.data)
                    var scheme: String? = data.scheme
                    // Any scheme beginning with "file" is applied as-is, with no further checks.
                    if (scheme != null && scheme.startsWith("file")) {
                        applyUri(data.toString())
                    }

                    if (scheme != null && scheme.startsWith("content")) {
                        val info = ContentInfoResolver.resolve(data.toString())
                        val lastPathSegment = data.lastPathSegment
                        // A ".yla" last segment is applied even when the resolver returned null.
                        if (lastPathSegment != null && lastPathSegment.endsWith(".yla")) {
                            applyUri(data.toString())
                        }
                        else {
                            // Unresolvable content calls applyUri(null), then aborts with
                            // YoActivityInputException, so the date, time and main-launch fields
                            // below are never set.
                            if (info == null) {
                                applyUri(null)
                                throw YoActivityInputException("Can not open uri")
                            }
                            // Resolved content that is neither a local file nor cloud is silently
                            // ignored.
                            if (info.isLocalFile || info.isCloud) {
                                applyUri(data.toString())
                            }
                        }
                    }
                }
            }
        }

        // Each category logs its own event, so an intent with both logs two.
        if (intent.hasCategory("rain_notification") || intent.hasCategory("temperature_leap_notification")) {
            if (intent.hasCategory("rain_notification")) {
                Analytics2.logEvent("morning_rain_notification_app_opened", null)
            }

            if (intent.hasCategory("temperature_leap_notification")) {
                Analytics2.logEvent("temperature_leap_notification_app_opened", null)
            }

            // A notification for the home location becomes "#home", which isMainLaunch treats like
            // no location.
            if (locationId != null) {
                val homeId = YoHost.getInstance().model.locationManager.resolveHomeId()
                if (locationId == homeId) {
                    locationId = "#home"
                }
            }
        }

        // Both extras are parsed even when absent; isMainLaunch checks the results with
        // TimeFormat.isUnset.
        this.localDay = TimeFormat.parseDate(intent.getStringExtra("date"))
        this.localTime = TimeFormat.parseTime(intent.getStringExtra("time"))
        // A missing "live" extra counts as false.
        this.toSetNow = intent.getBooleanExtra("live", false)
        // Any action other than MAIN, non-home location, given time or date, pending landscape
        // or origin extra marks the launch as not a main launch.
        this.isMainLaunch =
            (action == null || Intent.ACTION_MAIN == action) &&
                    ("#home" == locationId || locationId == null) &&
                    TimeFormat.isUnset(this.localTime) &&
                    TimeFormat.isUnset(this.localDay) &&
                    landscapeId == null &&
                    intent.getStringExtra("origin") == null
    }

    companion object {
        /**
         * Case-insensitive and matched against the whole data string, so only http URLs whose path
         * starts with "/weather" qualify.
         */
        private val WEATHER_URL_PATTERN =
            Pattern.compile("http://([^/]+)/weather(.*)", Pattern.CASE_INSENSITIVE)
    }
}
