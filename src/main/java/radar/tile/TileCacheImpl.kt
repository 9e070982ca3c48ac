/*
 * Keeps tiles in one process-wide concurrent map keyed by a string built from their parameters.
 * Entries are added, read and removed by key, or dropped in bulk by a background task that tests
 * each one against a condition. Expiry depends on initTime and cacheKeepTime together:
 * clearWhenExpired() clears at once or starts a one-shot timer whose listener clears the map and
 * drops the timer. Setting a new initTime also clears the cache once the keep time has passed, so
 * setKeepTime() should come first.
 */
package radar.tile

import app.common.App
import app.log2.Log2
import app.sound.DelayTimer
import app.tiles.TileParams
import app.sound.Dispatcher
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.task.CoroutineTask
import util.cache.ConcurrentCache

object TileCacheImpl : TileCache {

    private const val LOG_TAG = "TileCacheImpl"

    /**
     * Keyed by tileKey(), so two params with the same key string replace each other.
     */
    private val cacheMap = ConcurrentCache<String, Tile2>()

    /** when the cache was started; setting a new time clears the cache once the keep time has passed */
    var initTime: Long = 0L
        set(value) {
            Log2.logVerbose(LOG_TAG, "setInitTime: initTime=$value, prev=$initTime")
            if (initTime != 0L) {
                // Example: with initTime=1000 and keep time 5000, a new value of 4000 gives 3000 <
                // 5000, so initTime stays 1000 and the cache is kept. A new value of 7000 clears
                // the cache and stores 7000. The first set always stores the value.
                val validCache = value - initTime < cacheKeepTime
                Log2.logVerbose(LOG_TAG, "setInitTime: cache valid=$validCache")
                if (validCache)
                    return
                else
                    clearAndCancelTimer()
            }
            field = value
        }

    /** how long to keep this type of tiles */
    private var cacheKeepTime: Long = 0L
        set(value) {
            Log2.logVerbose(LOG_TAG, "setTileCacheKeepTime: ${value / 1000L}")
            field = value
        }

    /** timer for clearing the tiles. Null when no clearing is scheduled */
    private var clearTimer: DelayTimer? = null

    @JvmStatic
    fun tileKey(tileParams: TileParams): String {
        // Only these fields form the key, so params that differ in anything else map to the same
        // entry.
        return "${tileParams.x}_${tileParams.y}_${tileParams.zoom}_${tileParams.time}_${tileParams.layer.source.id}_${tileParams.layer.id}"
    }

    override fun get(params: TileParams): Tile2? {
        return cacheMap.get(tileKey(params))
    }

    override fun put(tileData: Tile2) {
        val key = tileKey(tileData.params)
        cacheMap.put(key, tileData)
    }

    override fun remove(tileParams: TileParams) {
        val key = tileKey(tileParams)
        cacheMap.remove(key)
    }

    /**
     * Cancel the timer
     */
    fun cancelClear() {
        Log2.logVerbose(LOG_TAG, "cancelClear")

        if (clearTimer != null) {
            Log2.logVerbose(LOG_TAG, "cancelClear: stopping timer")

            clearTimer?.stop()
            // Detaching the listener keeps the stopped timer from holding the handler.
            clearTimer?.onTick?.remove(clearListener)
            clearTimer = null
        }
    }

    fun clearAndCancelTimer() {
        Log2.logVerbose(LOG_TAG, "clearCacheAndCancelTimer: items=${cacheMap.size()}")

        cancelClear()
        cacheMap.clear()
    }

    private class ClearTimeoutHandler : EventListener<Event> {
        override fun onEvent(event: Event?) {
            clearAndCancelTimer()
        }
    }

    /**
     * Touch cache - if cache is expired, clear right away.
     * If cache is still relevant, set a timer for the relevant time left
     */
    fun clearWhenExpired() {
        // Example: with keep time 60000 and 20000 ms alive, timeout is 40000 and the timer fires
        // in 40 s. If timeAlive is 0 or negative, the full keep time is used instead.
        val timeAlive = App.currentTime() - initTime
        val timeout = cacheKeepTime - timeAlive

        if (timeout <= 0L) {
            Log2.logVerbose(LOG_TAG, "clearWhenExpired: clearing now ...")
            clearAndCancelTimer()
        } else {
            Log2.logVerbose(LOG_TAG, "clearWhenExpired: clear after ${ if (timeAlive > 0) timeout / 1000L else cacheKeepTime / 1000L } sec")
            clearTimer = DelayTimer(if (timeAlive > 0) timeout else cacheKeepTime, 1)
            clearTimer!!.onTick.add(clearListener)

            clearTimer!!.start()
        }
    }

    private val clearListener: EventListener<Event> = ClearTimeoutHandler()

    fun removeIf(condition: TileRemovalCondition) {
        // Takes a copy of the keys, so the task works on a fixed set and leaves keys added later
        // alone.
        val keys = HashSet(cacheMap.getKeys())
        if (keys.isEmpty()) return

        RemoveMatchingTask(keys, condition, App.backgroundDispatcher).start()
    }

    private class RemoveMatchingTask(private val keys: Set<String>, private val condition: TileRemovalCondition, taskExecutor: Dispatcher) : CoroutineTask(taskExecutor) {

        override fun doRun() {
            var total = 0
            for (key in keys) {
                val item = cacheMap.get(key)
                // An entry removed after the copy was taken comes back null and is skipped.
                if (item != null && condition.matches(item)) {
                    remove(item.params)
                    total++
                }
            }

            Log2.logInfo(LOG_TAG, "removed $total items")
        }

    }

    interface TileRemovalCondition {
        fun matches(tile: Tile2): Boolean
    }

    /**
     * Also decides whether a later initTime change keeps or clears the cache.
     */
    fun setKeepTime(keepTime: Long) {
        this.cacheKeepTime = keepTime
    }

    @JvmStatic
    fun getCache(): ConcurrentCache<String, Tile2> {
        return cacheMap
    }

}
