package yo.lib.mp.model.landscape

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.thread.ThreadBoundCall
import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.common.Task2

object LandscapeInfoCollection {

    @Suppress("PropertyName", "LocalVariableName")
    private val infoMap = HashMap<String, LandscapeInfo>()

    var isInitialized = false

    private var delta: LandscapeInfoCollectionDelta? = null

    var onChange = Signal<Event>()

    private fun assertMainThread() {
        App.get().assertThread()
    }

    private val validateAction = ThreadBoundCall(
        object : Task2 {
            override fun run() {
                validate()
            }
        },
        "LandscapeInfoCollection.validate()", App.get()
    )


    /**
     * Returns true if collection contains info.
     */
    fun has(s: String?): Boolean {
        assertMainThread()
        if (s == null) throw RuntimeException("landscapeId can't be null")
        return infoMap.containsKey(s)
    }

    @JvmStatic
    fun get(landscapeId: String): LandscapeInfo {
        return checkNotNull(getOrNull(landscapeId))
    }

    @JvmStatic
    fun getOrNull(landscapeId: String): LandscapeInfo? {
        // Reads before initComplete() may happen on any thread; after it, only on the main thread.
        if (isInitialized) assertMainThread()
        return infoMap[landscapeId]
    }


    fun initComplete() {
        if (isInitialized) throw IllegalStateException("already initialized")
        isInitialized = true
        // Changes made while loading are thrown away, so the first dispatched delta only covers
        // later edits.
        delta = null
    }

    @JvmStatic
    fun put(info: LandscapeInfo?) {
        if (isInitialized) assertMainThread()
        if (info == null) {
            Log2.warning("LandscapeInfoCollection.put(), info missing")
            return
        }
        val id = checkNotNull(info.id)
        if (id == "") {
            throw IllegalStateException("landscapeId can't be null")
        }
        // The temporary id must never enter the collection.
        check(id != "#temp")
        if (DebugFlags.checkDuplicates && infoMap.containsKey(id)) throw RuntimeException("Info collection already has item for $id")
        if (debugInfoMapIterating) {
            throw IllegalStateException("Info map iterating")
        }
        infoMap[id] = info
        // The listener is added on a later main-thread turn, so changes made just after put() are
        // not reported through it.
        App.get().post { info.onChange.addListener(onInfoChange) }
        // Only puts after initialization create a delta, which also schedules validate().
        if (isInitialized) requestDelta().put(id, LandscapeInfoDelta(info))
    }

    @JvmStatic
    fun remove(landscapeId: String) {
        assertMainThread()
        if (debugInfoMapIterating) {
            throw IllegalStateException("Info map iterating")
        }
        val info = checkNotNull(infoMap.remove(landscapeId))
        info.onChange.removeListener(onInfoChange)
    }

    private fun validate() {
        assertMainThread()
        // Returns if no validation is pending, so an already-run validation does not dispatch
        // twice.
        if (!validateAction.isActive) return
        applyInvalidInfos()
        // With no changes since the last dispatch, nothing is sent.
        val delta = delta ?: return
        // Cleared before dispatch, so listeners that make changes start a new delta and a new
        // pass.
        this.delta = null
        val event = DeltaEvent(Event.changeType(), delta)
        onChange.dispatch(event)
    }

    private val onInfoChange = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            val infoDelta = (event as DeltaEvent).delta as LandscapeInfoDelta
            val info = infoDelta.info
            val landscapeId = checkNotNull(info.id)
            // Changes made before initComplete() are not collected.
            if (!isInitialized) return
            assertMainThread()
            val collectionEvent = requestDelta()
            collectionEvent.put(landscapeId, infoDelta)
        }
    }

    @JvmStatic
    fun apply() {
        assertMainThread()
        validateAction.runImmediately()
    }

    private var debugInfoMapIterating = false
    /**
     * Each info applies its own pending changes; these may add entries to the collection delta.
     */
    private fun applyInvalidInfos() {
        assertMainThread()
        for (key in infoMap.keys) {
            val info = checkNotNull(infoMap[key])
            info.apply()
        }
        debugInfoMapIterating = false
    }

    /**
     * Create collection delta if missing
     */
    fun requestDelta(): LandscapeInfoCollectionDelta {
        assertMainThread()
        var delta = delta
        if (delta == null) {
            delta = LandscapeInfoCollectionDelta()
            // The first change in a batch schedules one validate(); later changes join the same
            // delta.
            validateAction.reschedule()
            this.delta = delta
        }
        return delta
    }

    @JvmStatic
    fun contains(info: LandscapeInfo): Boolean {
        assertMainThread()
        return infoMap[info.id] != null
    }
}
