/*
 * Holds one landscape's manifest, its per-view infos and the app's per-landscape flags, and
 * records changes in a LandscapeInfoDelta that apply() dispatches through onChange. Mutators such
 * as like(), invalidateAll() and the manifest setter only mark the delta, so callers must call
 * apply() to announce the change. copy() and setContent() clone the whole state; validate() posts
 * a sealed copy from another thread to the main thread, and syncToMainInfo() starts a task that
 * fills a thread copy from mainInfo.
 */
package yo.lib.mp.model.landscape

import app.common.App
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.thread.GlThreadController
import rs.lib.mp.thread.ThreadProtectedNode

/**
 * One landscape: its manifest and views, and what the app keeps about it (trial, like, new and
 * notified flags, user orientation transforms, server info). The main-thread instance lives in
 * LandscapeInfoCollection; other threads hold sealed copies kept in step through mainInfo.
 */
class LandscapeInfo(val id: String) : ThreadProtectedNode() {
    @JvmField
    val onChange = Signal<Event>()

    /**
     * The delta is created by the first requestDelta() and cleared by apply(), so several changes
     * between applies merge into one delta.
     */
    var delta: LandscapeInfoDelta? = null
        private set

    /**
     * Reading this before it is set throws; check isMainInfoAvailable first.
     */
    lateinit var mainInfo: LandscapeInfo

    val isMainInfoAvailable: Boolean
        get() = ::mainInfo.isInitialized

    /**
     * dispose() removes this listener from mainInfo.onChange, posting the removal to the main
     * thread.
     */
    internal val onMainInfoChange: EventListener<Event> = LandscapeInfoOnMainInfoChangeClosure(this)

    private var _manifest: LandscapeManifest? = null

    /** True once a manifest is set (a field, for the Java readers). */
    @JvmField
    var hasManifest: Boolean = false

    fun getHasManifest(): Boolean = hasManifest

    @get:JvmName("manifestValue")
    @set:JvmName("assignManifest")
    var manifest: LandscapeManifest
        get() = _manifest ?: throw IllegalStateException("manifest missing, id=$id")
        set(value) {
            // The seal check runs before anything is attached, so a failing check leaves the
            // manifest and the views unchanged.
            assertSeal()
            attachManifest(value)
            hasManifest = true
            // Views are matched by id: existing ones keep their object and only get the new view
            // manifest, missing ones are created, and views absent from the new manifest stay.
            for (viewManifest in value.views) {
                var view = findViewById(viewManifest.id)
                if (view == null) {
                    view = LandscapeViewInfo(this)
                    view.id = viewManifest.id
                    addView(view)
                }
                view.manifest = viewManifest
            }
            // Only the manifest flag is marked; listeners hear of it on the next apply().
            requestDelta().manifest = true
        }

    private val _views = ArrayList<LandscapeViewInfo>()

    val views: List<LandscapeViewInfo>
        get() = _views

    fun getManifest(): LandscapeManifest = manifest

    fun setManifest(value: LandscapeManifest) {
        manifest = value
    }

    fun getLocalPath(): String? = localPath

    fun setLocalPath(value: String?) {
        localPath = value
    }

    /**
     * This throws when no view has been added yet, for example before any manifest is set.
     */
    val defaultView: LandscapeViewInfo
        get() = _views[0]

    @get:JvmName("localPathValue")
    @set:JvmName("assignLocalPath")
    var localPath: String? = null
    var isNew = false

    /**
     * Set once the landscape was modified (organizer, editor): the next landscape update opens it
     * again. Not saved.
     */
    var isReloadPending = false

    @JvmName("markReloadPending")
    fun setReloadPending(value: Boolean) {
        isReloadPending = value
    }
    var isNotified = false
    var likeStatus = LikeStatus.NONE
    var isRedownloadPending = false
    var trialDaysCounter = 0
    var trialTimestamp = 0L
    var isRewardedTrial = true

    /**
     * The trial is in force: days are left and they have not run out since the trial clock
     * started (a zero timestamp: not started yet).
     */
    val isTrialMode: Boolean
        get() = trialDaysCounter > 0 &&
            (trialTimestamp == 0L || App.now() < trialTimestamp + trialDaysCounter * 86400000L)
    var openCounter = 0
    var timestamp = 0L
    var serverVersionCheckTimestamp = 0L
    var filesExpirationGmt = 0L
    var serverInfo: ServerLandscapeInfo? = null

    /** The landscape server lists it as premium. */
    val isPremium: Boolean
        get() = serverInfo?.isPremium == true
    var customJson: JsonObject? = null

    /**
     * Index 0 holds portrait and index 1 landscape; the accessors use orientation - 1, so any
     * orientation other than 1 or 2 throws.
     */
    private val orientationInfos = arrayOf(OrientationInfo(), OrientationInfo())

    val isContentUri: Boolean
        get() = isContentUrl(id)

    fun findViewById(viewId: String?): LandscapeViewInfo? = _views.firstOrNull { it.id == viewId }

    fun addView(view: LandscapeViewInfo) {
        _views.add(view)
        addInterThreadChild(view)
    }

    /** 1 is portrait, 2 is landscape. */
    fun getOrientationInfo(orientation: Int): OrientationInfo = orientationInfos[orientation - 1]

    fun setOrientationInfo(orientation: Int, value: OrientationInfo) {
        orientationInfos[orientation - 1] = value
    }

    fun isLiked(): Boolean = likeStatus == LikeStatus.LIKE

    fun like() {
        likeStatus = LikeStatus.LIKE
        invalidateAll()
    }

    fun disLike() {
        likeStatus = LikeStatus.DISLIKE
        invalidateAll()
    }

    fun requestDelta(): LandscapeInfoDelta {
        var d = delta
        if (d == null) {
            d = LandscapeInfoDelta(this)
            delta = d
        }
        return d
    }

    /** Marks everything changed; stored and announced on the next apply(). */
    fun invalidateAll() {
        requestDelta().all = true
    }

    /**
     * The delta is cleared before dispatching, so changes a listener makes start a fresh delta
     * instead of joining the one being announced.
     */
    fun apply() {
        val d = delta ?: return
        delta = null
        onChange.dispatch(DeltaEvent("change", d))
    }

    /** Sends this copy's changes to the main-thread info. */
    fun validate() {
        // Nothing is sent from an info without a main info, or while its delta is marked
        // isThreadCopy.
        if (!isMainInfoAvailable || delta?.isThreadCopy == true) return
        // The copy is posted instead of this object, so the main thread reads a snapshot taken
        // now.
        val sentInfo = copy()
        sentInfo.seal()
        App.getMainThreadController().post(LandscapeInfoValidateRunClosure1x2(this, sentInfo))
    }

    fun setContent(other: LandscapeInfo) {
        // The manifest is copied, not shared; views that exist here but not in other are kept, and
        // matching views take other's content.
        other._manifest?.let {
            attachManifest(it.copy())
            hasManifest = true
        }
        for (view in other.views) {
            val mine = findViewById(view.id)
            if (mine == null) addView(view.copy(this)) else mine.setContent(view)
        }
        localPath = other.localPath
        isNew = other.isNew
        isNotified = other.isNotified
        likeStatus = other.likeStatus
        isRedownloadPending = other.isRedownloadPending
        trialDaysCounter = other.trialDaysCounter
        trialTimestamp = other.trialTimestamp
        isRewardedTrial = other.isRewardedTrial
        openCounter = other.openCounter
        timestamp = other.timestamp
        serverVersionCheckTimestamp = other.serverVersionCheckTimestamp
        filesExpirationGmt = other.filesExpirationGmt
        // serverInfo and customJson are shared references, unlike the orientation infos, which are
        // copied.
        serverInfo = other.serverInfo
        customJson = other.customJson
        for (i in 0..1) orientationInfos[i] = other.orientationInfos[i].copy()
        requestDelta().all = true
    }

    // The manifest is this info's inter-thread child: sealing the info seals it, so another thread may copy it.
    private fun attachManifest(value: LandscapeManifest) {
        // The previous manifest is detached first, so only one manifest is a child at a time.
        _manifest?.let { removeInterThreadChild(it) }
        addInterThreadChild(value)
        _manifest = value
    }

    fun copy(): LandscapeInfo {
        val result = LandscapeInfo(id)
        result.setContent(this)
        // setContent() marks everything changed; clearing the delta means a fresh copy has nothing
        // pending for apply().
        result.delta = null
        return result
    }

    /** A task that fills this (non-main-thread) info from the main-thread one and keeps it in step. */
    fun syncToMainInfo(): Task {
        // Only a node attached to a thread controller can sync. The task runs on that controller
        // and starts by posting to the main thread.
        val controller = threadController ?: throw IllegalStateException("threadController missing")
        return ThreadInitTask(this, controller)
    }

    fun dispose() {
        if (isMainInfoAvailable) {
            val main = mainInfo
            // The removal is posted to the main thread, which owns mainInfo; infos never bound to
            // a main info skip it.
            App.getMainThreadController().post { main.onChange.removeListener(onMainInfoChange) }
        }
    }

    override fun toString(): String = "id=$id, hasManifest=$hasManifest, views=${views.size}, localPath=$localPath"

    class ThreadInitTask(private val info: LandscapeInfo, threadController: GlThreadController) : Task() {
        init {
            this.threadController = threadController
        }

        override fun doStart() {
            App.getMainThreadController().post(LandscapeInfoThreadInitTaskDoStartClosure(this, info))
        }
    }

    enum class LikeStatus(val status: Int) {
        NONE(0), LIKE(1), DISLIKE(2);

        companion object {
            /**
             * Unknown stored values, such as 5, fall back to NONE.
             */
            fun fromInt(value: Int): LikeStatus = values().firstOrNull { it.status == value } ?: NONE
        }
    }

    /** The user's pan and zoom of the landscape in one orientation. */
    class OrientationInfo {
        var transform: LandscapeTransform? = null

        fun copy(): OrientationInfo {
            val result = OrientationInfo()
            // A new LandscapeTransform is built from the old one, and a null transform stays null.
            result.transform = transform?.let { LandscapeTransform(it) }
            return result
        }

        fun toJsonString(): String? {
            // Without a transform this gives null, not an empty object.
            val t = transform ?: return null
            val map = LinkedHashMap<String, JsonElement>()
            JsonUtil.putFloat(map, "scale", t.scale)
            JsonUtil.putFloat(map, "panX", t.pan.x)
            JsonUtil.putFloat(map, "panY", t.pan.y)
            return JsonUtil.stringify(JsonObject(map))
        }

        companion object {
            fun fromJsonStringOrNull(text: String?): OrientationInfo? {
                // Missing keys default to scale 1 and pan 0,0; text that parseObjectOrNull rejects
                // gives null.
                val json = JsonUtil.parseObjectOrNull(text) ?: return null
                val t = LandscapeTransform()
                t.scale = JsonUtil.getFloat(json, "scale", 1f)
                t.pan.x = JsonUtil.getFloat(json, "panX", 0f)
                t.pan.y = JsonUtil.getFloat(json, "panY", 0f)
                return OrientationInfo().also { it.transform = t }
            }
        }
    }

    companion object {
        private const val ASSETS = "assets://"

        @JvmStatic
        fun isNative(id: String?): Boolean = NativeLandscapeIds.isNative(id)

        @JvmStatic
        fun isRemote(id: String?): Boolean = LandscapeServer.isLandscapeUrl(id)

        @JvmStatic
        fun isContentUrl(id: String?): Boolean = id != null && id.startsWith("content://")

        @JvmStatic
        fun isLocal(id: String?): Boolean = id != null && id.startsWith("file://")

        @JvmStatic
        fun isAssetsUrl(id: String?): Boolean = id != null && id.startsWith(ASSETS)

        @JvmStatic
        fun buildLandscapeIdForLocalAbsolutePath(path: String): String = "file://$path"

        /** Remote ids by their short id in the one form resolvePhotoLandscapeId() makes, so https and http match. */
        @JvmStatic
        fun normalizeId(id: String?): String? {
            // Local, content, assets and null ids come back unchanged. For a remote id the
            // trailing slash is stripped before the short id is taken, so ids that differ only by
            // that slash give the same result.
            if (id == null || !isRemote(id)) return id
            return LandscapeServer.resolvePhotoLandscapeId(LandscapeServer.getShortId(id.trimEnd('/')))
        }
    }
}
