/*
 * Moves the timestamps in weather JSON by one common offset, so that recorded data looks current.
 * Each method reads from the input object, copies the nested objects it changes with toMutableMap,
 * writes the shifted times into the copies, and returns a new JsonObject. Shifting every time by
 * the same amount keeps the gaps between them unchanged. A required object that is missing makes
 * checkNotNull throw.
 */
package yo.lib.mp.model.debug

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.json.JsonUtil

import app.sound.TimeFormat

object DebugWeatherUtil {

    /**
     * Shifts all times of the current weather json by the same offset, so that the observation time moves to the given time.
     */
    @JvmStatic
    fun adjustCurrentDomStartTime(json: JsonObject, timeZone: Long): JsonObject {
        // The input object is only read; all writes go to this copy and to copies of its nested
        // objects.
        val dom = json.toMutableMap()
        val serverTime = TimeFormat.parse(JsonUtil.getString(JsonUtil.getObject(json, "observationTime"), "value"))
        // The timeZone argument is used directly as the target time. Example: an observation time
        // that parses to 1000 with timeZone 4600 gives diff 3600, which is added to downloadTime,
        // observationTime and updateTime alike.
        val nowHour = timeZone
        val diff = nowHour - serverTime
        JsonUtil.setString(dom, "downloadTime", TimeFormat.format(TimeFormat.parse(JsonUtil.getString(json, "downloadTime")) + diff))
        val observationTimeDom = checkNotNull(JsonUtil.getObject(json, "observationTime")).toMutableMap()
        JsonUtil.setString(observationTimeDom, "value", TimeFormat.format(serverTime + diff))
        dom["observationTime"] = JsonObject(observationTimeDom)
        val updateTimeValue = TimeFormat.parse(JsonUtil.getString(JsonUtil.getObject(json, "updateTime"), "value")) + diff
        val updateTime = checkNotNull(JsonUtil.getObject(json, "updateTime"))
        val updateTimeDom = updateTime.toMutableMap()
        JsonUtil.setString(updateTimeDom, "value", TimeFormat.format(updateTimeValue))
        dom["updateTime"] = JsonObject(updateTimeDom)
        return JsonObject(dom)
    }

    /**
     * Shifts all times of the forecast json by the same offset, so that the intervals start close to the current time.
     */
    @JvmStatic
    fun adjustForecastDomStartTime(forecastJson: JsonObject?, timeZone: Float): JsonObject? {
        // A null forecast passes through as null, and nothing is parsed.
        if (forecastJson == null) return null
        val dom = forecastJson.toMutableMap()
        val intervalsJson = checkNotNull(JsonUtil.getObject(forecastJson, "intervals"))
        val intervalsDom = intervalsJson.toMutableMap()
        dom["intervals"] = JsonObject(intervalsDom)
        val intervalJsonArray = checkNotNull(JsonUtil.getArray(intervalsJson, "interval"))
        val intervalDomArray = intervalJsonArray.toMutableList()
        // The copied list is emptied so that the loop below can refill it with shifted copies in
        // the original order.
        intervalDomArray.clear()
        JsonUtil.setElement(intervalsDom, "interval", JsonArray(intervalDomArray))
        // The first interval's start sets the offset, so an empty interval array throws here.
        val serverTime = TimeFormat.parse(JsonUtil.getString(intervalJsonArray[0] as JsonObject, "start"))
        // The current time is moved into the timeZone offset (in hours) and cut down to the whole
        // hour.
        val nowHour = TimeFormat.trimToHour(TimeFormat.toLocalTime(TimeFormat.now(), timeZone))
        // hours to milliseconds
        val diff = nowHour - TimeFormat.trimToHour(serverTime) - (3600000L * timeZone).toLong()
        for (intervalJsonElement in intervalJsonArray) {
            val intervalJson = intervalJsonElement as JsonObject
            val start = TimeFormat.parse(JsonUtil.getString(intervalJson, "start")) + diff
            val dorInterval = intervalJson.toMutableMap()
            JsonUtil.setString(dorInterval, "start", TimeFormat.format(start))
            val finish = JsonUtil.getString(intervalJson, "finish")
            // The finish value is optional; an interval without one is copied with only its start
            // shifted.
            if (finish != null) {
                JsonUtil.setString(dorInterval, "finish", TimeFormat.format(TimeFormat.parse(finish) + diff))
            }
            intervalDomArray.add(JsonObject(dorInterval))
        }
        JsonUtil.setString(dom, "downloadTime", TimeFormat.format(TimeFormat.parse(JsonUtil.getString(forecastJson, "downloadTime")) + diff))
        // The overall finish of the intervals block is written into intervalsDom and not into the
        // top-level copy.
        JsonUtil.setString(intervalsDom, "finish", TimeFormat.format(TimeFormat.parse(JsonUtil.getString(intervalsJson, "finish")) + diff))
        // updateTime, lastUpdateTime and nextUpdateTime get the same diff; if any of them is
        // missing, checkNotNull throws.
        val updateTimeValue = TimeFormat.parse(JsonUtil.getString(JsonUtil.getObject(forecastJson, "updateTime"), "value")) + diff
        val updateTime = checkNotNull(JsonUtil.getObject(forecastJson, "updateTime"))
        val updateTimeDom = updateTime.toMutableMap()
        JsonUtil.setString(updateTimeDom, "value", TimeFormat.format(updateTimeValue))
        dom["updateTime"] = JsonObject(updateTimeDom)
        val lastUpdateTimeValue = TimeFormat.parse(JsonUtil.getString(JsonUtil.getObject(forecastJson, "lastUpdateTime"), "value")) + diff
        val lastUpdateTime = checkNotNull(JsonUtil.getObject(forecastJson, "lastUpdateTime"))
        val lastUpdateTimeDom = lastUpdateTime.toMutableMap()
        JsonUtil.setString(lastUpdateTimeDom, "value", TimeFormat.format(lastUpdateTimeValue))
        dom["lastUpdateTime"] = JsonObject(lastUpdateTimeDom)
        val nextUpdateTimeValue = TimeFormat.parse(JsonUtil.getString(JsonUtil.getObject(forecastJson, "nextUpdateTime"), "value")) + diff
        val nextUpdateTime = checkNotNull(JsonUtil.getObject(forecastJson, "nextUpdateTime"))
        val nextUpdateTimeDom = nextUpdateTime.toMutableMap()
        JsonUtil.setString(nextUpdateTimeDom, "value", TimeFormat.format(nextUpdateTimeValue))
        dom["nextUpdateTime"] = JsonObject(nextUpdateTimeDom)
        return JsonObject(dom)
    }
}
