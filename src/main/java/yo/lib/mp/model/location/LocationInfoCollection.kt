/*
 * Keeps one shared registry of LocationInfo objects and batches their change notifications. Keys
 * are ids with a leading "gn:" removed. put stores an info and subscribes to its onChange. Each
 * LocationInfoDelta that the info emits is queued in pendingDeltas, and validateAction is
 * rescheduled so that apply later dispatches the queue as one Delta. Every accessor goes through
 * assertThread, which checks the thread only while mainThreadProtectionEnabled is true.
 */
package yo.lib.mp.model.location

import app.common.Log2
import app.common.Task2
import app.common.App.threadController
import app.diagnostics.CrashReporter
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadBoundCall
import app.util.IntFormat

object LocationInfoCollection {
    var mainThreadProtectionEnabled = false
    var onChange = Signal<Event>()
    @JvmField
    var onInfoAdded = Signal<LocationInfo>()
    @JvmField
    var onInfoRemoved = Signal<LocationInfo>()

    /**
     * The getter checks the thread on every read. LinkedHashMap keeps insertion order for the
     * loops in cloneCollectedIds and toString.
     */
    @JvmStatic
    val map: MutableMap<String, LocationInfo> = LinkedHashMap()
        get() {
            assertThread()
            return field
        }

    private val onValidate = object : Task2 {
        override fun run() {
            apply()
        }
    }
    val validateAction =
        ThreadBoundCall(onValidate, "LocationInfoCollection", threadController)

    /**
     * apply replaces this list rather than clearing it, so the dispatched Delta keeps its own list
     * while new deltas go into a fresh one.
     */
    private var pendingDeltas: MutableList<LocationInfoDelta> = ArrayList()
    private val onInfoChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            assertThread()
            // Every event from a registered info's onChange must be a DeltaEvent carrying a
            // LocationInfoDelta; any other event fails this cast.
            pendingDeltas.add((e as DeltaEvent).delta as LocationInfoDelta)
            validateAction.reschedule()
        }
    }

    init {
        assertThread()
    }

    @JvmStatic
    fun apply() {
        assertThread()
        // This dispatches even when nothing is queued, and then the Delta has an empty list.
        val delta = Delta(pendingDeltas)
        pendingDeltas = ArrayList()
        onChange.dispatch(DeltaEvent("change", delta))
    }

    private fun assertThread() {
        if (!mainThreadProtectionEnabled) return
        threadController.checkThread()
    }

    @JvmStatic
    fun cloneCollectedIds(): Set<String> {
        assertThread()
         val out = HashSet<String>()
        for (id in map.keys) {
            // The set holds normalized ids, so two keys that normalize to the same id collapse
            // into one entry.
            out.add(LocationId.normalizeId(id))
        }
        return out
    }

    @JvmStatic
    operator fun get(id: String): LocationInfo {
        // This throws when the id has no entry in the map.
        return getOrNull(id) ?: throw IllegalStateException("Required value was null.")
    }

    @JvmStatic
    fun getOrNull(id: String?): LocationInfo? {
        assertThread()
        if (id == null) return null
        // stripGn makes "gn:123" and "123" find the same entry, and a null id returns null without
        // a lookup.
        return map[LocationId.stripGn(id)]
    }

    fun put(info: LocationInfo?) {
        assertThread()
        if (info == null) {
            throw IllegalStateException("info is null")
        }
        val serverInfo = info.serverInfo
        var id = info.id
        // Only a prefix at index 0 is removed, so "gn:123" is stored under "123".
        if (id.indexOf("gn:") == 0) {
            id = id.substring(3)
        }
        // A district's city must already be registered under its normalized cityId. If it is not,
        // crash keys are recorded and put throws before the map changes.
        if (serverInfo.isDistrict) {
            val key = LocationId.normalizeIdOrNull(serverInfo.cityId )
            if (getOrNull(key) == null) {
                CrashReporter.setStringKey("locationId", info.id)
                CrashReporter.setStringKey("cityId", key)
                throw IllegalStateException("cityInfo missing")
            }
        }
        // An existing entry with the same key is replaced.
        map.put(id, info)
        info.onChange.addListener(onInfoChange)
        onInfoAdded.dispatch(info)
    }

    fun remove(info: LocationInfo) {
        assertThread()
        // The listener is detached even when the map has no entry, but onInfoRemoved fires only if
        // an entry was actually removed.
        val stripId = LocationId.stripGn(info.id ?: throw IllegalStateException("Required value was null."))
        info.onChange.removeListener(onInfoChange)
        val out = map.remove(stripId) != null
        Log2.info("LocationInfoCollection", "remove " + info.id + " success " + out)
        if (!out) return
        onInfoRemoved.dispatch(info)
    }

    override fun toString(): String {
        assertThread()
        var out = ""
        for ((id0, value) in map.entries) {
            val id: String = LocationId.normalizeId(id0)
            out += ("\n    ${id}, ${value.name}\n    " + IntFormat.indent(value.toString()) + "\n\n\n    ").trimIndent()
        }
        return out
    }

    /**
     * This overload only deletes the map entry. It neither detaches onInfoChange nor dispatches
     * onInfoRemoved.
     */
    fun remove(id: String) {
        assertThread()
        map.remove(LocationId.stripGn(id))
    }

    class Delta(val infoDeltas: List<LocationInfoDelta>) {
        override fun toString(): String {
            var out = "LocationInfoCollection\n"
            for (delta in infoDeltas) {
                out += "$delta\n"
            }
            return out
        }
    }
}
