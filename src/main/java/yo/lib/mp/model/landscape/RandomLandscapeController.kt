package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import yo.lib.mp.model.LandscapeManager
import yo.lib.mp.model.YoModel

/**
 * The "#random" landscape: the one shown now, the next one (downloaded ahead), and the last seven
 * shown, which the server is asked not to repeat. Once the user has seen the current one, the
 * next download is scheduled; when it is ready the landscape switches.
 */
open class RandomLandscapeController(val manager: LandscapeManager) {
    val onSwitch = Signal<Event>()

    var currentId: String = DEFAULT_ID
        private set

    /** The latest first. */
    val historyList = ArrayList<String>()

    /** How many switches so far; the server's pick moves on with it. */
    var counter = 0
        private set

    private var isCurrentSeen = false

    fun start() {
        if (isCurrentSeen) doScheduleNextDownload(0L)
    }

    fun seeCurrent() {
        if (isCurrentSeen) return
        isCurrentSeen = true
        manager.invalidate()
        manager.apply()
        doScheduleNextDownload(NEXT_DOWNLOAD_DELAY_MS)
    }

    fun onNextReady(landscapeId: String) {
        if (landscapeId == currentId) return
        historyList.remove(currentId)
        historyList.add(0, currentId)
        while (historyList.size > MAX_HISTORY_ITEM_COUNT) historyList.removeAt(historyList.size - 1)
        currentId = landscapeId
        counter++
        isCurrentSeen = false
        manager.invalidate()
        manager.apply()
        onSwitch.dispatch(Event("switch"))
    }

    /** Runs the download of the next landscape after the delay; the platform sets how. */
    protected open fun doScheduleNextDownload(delay: Long) {
    }

    fun readJson() {
        val json = YoModel.landscapeRepo.optionsJson ?: return
        currentId = JsonUtil.getString(json, "currentId") ?: DEFAULT_ID
        counter = JsonUtil.getInt(json, "counter", 0)
        isCurrentSeen = JsonUtil.getBoolean(json, "currentSeen", false)
        historyList.clear()
        JsonUtil.getArray(json, "history")?.forEach { e -> (e as? JsonPrimitive)?.content?.let { historyList.add(it) } }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "currentId", currentId)
        JsonUtil.putInt(map, "counter", counter)
        JsonUtil.putBoolean(map, "currentSeen", isCurrentSeen)
        map["history"] = JsonArray(historyList.map { JsonPrimitive(it) })
    }

    companion object {
        const val DEFAULT_ID = "com.yowindow.village"
        private const val MAX_HISTORY_ITEM_COUNT = 7
        /** An hour after the current one was seen. */
        private const val NEXT_DOWNLOAD_DELAY_MS = 3600000L
    }
}
