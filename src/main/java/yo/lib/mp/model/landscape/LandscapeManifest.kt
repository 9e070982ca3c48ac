/*
 * Holds a landscape's manifest: type, name, version numbers, pan limits, pivot and
 * undisclosed-size data for each orientation, optional UI descriptors, and a list of view
 * manifests whose first entry is the default view. readJson fills all of these from one JSON
 * object. It builds the default view from the root object itself and any further views from the
 * "views" array. writeJson writes the scalar fields, any orientation data and only the first view
 * back into a map. deserialize and the loaders call readJson and then seal. Orientation data and
 * views are registered with addInterThreadChild when attached and removed when replaced or
 * cleared.
 */
package yo.lib.mp.model.landscape

import util.NumberUtils
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.Point2
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.thread.ThreadProtectedNode
import app.diagnostics.CrashReporter
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi
import yo.lib.mp.model.landscape.ui.LandscapeSurpriseMenuUi
import kotlinx.serialization.json.jsonObject

class LandscapeManifest : ThreadProtectedNode() {
    /**
     * Backing list for views; index 0 is the default view, created in init and recreated by
     * readJson.
     */
    private val _views = mutableListOf<LandscapeViewManifest>()
    @JvmField
    var drawableId = -1
    var type: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertSeal()
            assertThread()
            if (field == value) return
            field = value
        }
    var name: String? = null
        get() {
            assertThread()
            return field
        }
        set(value) {
            assertThread()
            assertSeal()
            if (field == value) return
            field = value
        }

    var surpriseMenuUi: LandscapeSurpriseMenuUi? = null
        set(v) {
            assertSeal()
            assertThread()
            field = v
        }

    var propertiesUi: LandscapePropertiesUi? = null
        set(v) {
            assertSeal()
            assertThread()
            field = v
        }

    var version = 1
        private set

    /**
     * **.ywlj file format version
     */
    var formatVersion = CURRENT_FORMAT_VERSION
        private set
    var isPublishingAllowed = false
    /**
     * NaN is the unset value for both pan limits; readJson falls back to it when the key is
     * absent.
     */
    var yMinPan = Float.NaN
    var yMaxPan = Float.NaN
    private var portraitInfo: OrientationInfo? = null
    private var landscapeInfo: OrientationInfo? = null
    @JvmField
    var isPanDownAllowed = true

    /**
     * isThreadProtected is cleared around adding the first view and set again afterwards, so a
     * freshly built manifest already has a defaultView to return.
     */
    init {
        isThreadProtected = false
        addView(LandscapeViewManifest(this))
        isThreadProtected = true
    }

    /**
     * Returns null when the key is absent. Pivot x and y are read as ints with default 0, so a
     * missing pivot object gives the pivot (0, 0).
     */
    private fun readOrientationJson(map: JsonObject, key: String): OrientationInfo? {
        assertThread()
        val orientationJson = JsonUtil.optElement(map, key) ?: return null
        val pivotJson = JsonUtil.optElement(orientationJson, "pivot")
        val result = OrientationInfo()
        result.pivot = Point2(
            JsonUtil.getInt(pivotJson, "x", 0).toFloat(),
            JsonUtil.getInt(pivotJson, "y", 0).toFloat()
        )
        val undisclosedSizeJson = JsonUtil.optElement(orientationJson, KEY_UNDISCLOSED_SIZE)
        val undisclosedSize = Point2()
        // An undisclosedSize object without a width drops the whole orientation entry: the
        // exception is only logged, and the caller receives null instead of partial data.
        if (undisclosedSizeJson != null && !JsonUtil.hasKey(undisclosedSizeJson, KEY_WIDTH)) {
            CrashReporter.logException(IllegalStateException("width missing"))
            return null
        }
        // When undisclosedSize is absent, its JSON is null and both sizes come from JsonUtil
        // defaults for a null node.
        undisclosedSize.x = NumberUtils.toInt(JsonUtil.getDouble(undisclosedSizeJson, KEY_WIDTH)).toFloat()
        undisclosedSize.y = NumberUtils.toInt(JsonUtil.getDouble(undisclosedSizeJson, KEY_HEIGHT)).toFloat()
        result.undisclosedSize = undisclosedSize
        return result
    }

    /**
     * Returns null when the array key is absent; otherwise returns a new descriptor filled from
     * that array.
     */
    private fun readPropertiesUi(map: JsonObject, key: String): LandscapePropertiesUi? {
        assertThread()
        val array = JsonUtil.optArray(map, key) ?: return  null
        return LandscapePropertiesUi().apply { readJson(array) }
    }

    /**
     * Same pattern as readPropertiesUi, for the surprise menu array.
     */
    private fun readSurpriseMenuUi(map: JsonObject, key: String): LandscapeSurpriseMenuUi? {
        assertThread()
        val array = JsonUtil.optArray(map, key) ?: return null
        return LandscapeSurpriseMenuUi().apply { readJson(array) }
    }

    /**
     * Detaches the previous value before attaching the new one, so this slot never leaves an old
     * child registered; passing null only detaches.
     */
    private fun setLandscapeInfo(value: OrientationInfo?) {
        assertSeal()
        assertThread()
        landscapeInfo?.let { removeInterThreadChild(it) }
        if (value != null) addInterThreadChild(value)
        landscapeInfo = value
    }

    /**
     * Portrait counterpart of setLandscapeInfo, with the same detach-then-attach order.
     */
    private fun setPortraitInfo(value: OrientationInfo?) {
        assertSeal()
        assertThread()
        portraitInfo?.let { removeInterThreadChild(it) }
        if (value != null) addInterThreadChild(value)
        portraitInfo = value
    }

    /**
     * Writes the pivot and the size as ints under key. A NaN width throws after the pivot has
     * already been written into the map but before the size object is created.
     */
    private fun writeOrientationJson(value: OrientationInfo, json: MutableMap<String, JsonElement>, key: String) {
        assertThread()
        val orientationJson = JsonUtil.getOrCreateMap(json, key)
        val pivotJson = JsonUtil.getOrCreateMap(orientationJson, "pivot")
        JsonUtil.putNumber(pivotJson, "x", NumberUtils.toInt(value.pivot.x))
        JsonUtil.putNumber(pivotJson, "y", NumberUtils.toInt(value.pivot.y))
        if (value.undisclosedSize.x.isNaN()) {
            throw RuntimeException("width missing")
        }
        val undisclosedSizeJson = JsonUtil.getOrCreateMap(orientationJson, KEY_UNDISCLOSED_SIZE)
        JsonUtil.putNumber(undisclosedSizeJson, KEY_WIDTH, NumberUtils.toInt(value.undisclosedSize.x))
        JsonUtil.putNumber(undisclosedSizeJson, KEY_HEIGHT, NumberUtils.toInt(value.undisclosedSize.y))
    }

    /**
     * init and readJson each add a view before anything else, so index 0 exists after either of
     * them.
     */
    val defaultView: LandscapeViewManifest
        get() {
            return views[0]
        }

    /**
     * Orientation codes: 1 selects portrait and 2 selects landscape; any other value throws. The
     * result is null while no data is set for that orientation.
     */
    fun getOrientationInfo(orientation: Int): OrientationInfo? {
        assertThread()
        when (orientation) {
            1 -> return portraitInfo
            2 -> return landscapeInfo
        }
        throw IllegalArgumentException("orientation=$orientation")
    }

    /**
     * Uses the same 1/2 codes as getOrientationInfo and throws for any other code; a null value
     * just detaches the current data.
     */
    fun setOrientationInfo(orientation: Int, value: OrientationInfo?) {
        assertSeal()
        assertThread()
        when (orientation) {
            1 -> {
                setPortraitInfo(value)
                return
            }
            2 -> {
                setLandscapeInfo(value)
                return
            }
        }
        throw IllegalArgumentException("orientation=$orientation")
    }

    /**
     * Unlike most mutators here, this calls neither assertThread nor assertSeal.
     */
    fun addView(view: LandscapeViewManifest) {
        _views.add(view)
        addInterThreadChild(view)
    }
    /**
     * Unregisters every view before emptying the list; views stays empty until addView is called
     * again.
     */
    fun clearViews() {
        _views.forEach { child: LandscapeViewManifest ->
            removeInterThreadChild(child)
        }
        _views.clear()
    }

    /**
     * Returns the backing list itself as a read-only List, so callers see later adds and clears.
     */
    val views: List<LandscapeViewManifest>
        get() {
            return _views
        }

    /**
     * Afterwards getOrientationInfo returns null for both 1 and 2.
     */
    fun resetDisplayModeParams() {
        assertThread()
        setLandscapeInfo(null)
        setPortraitInfo(null)
    }

    /**
     * Scalars are assigned directly and orientation data is copied with OrientationInfo.copy. Each
     * view is copied with the new manifest as its owner, so the copy does not share points or
     * views with this manifest.
     */
    fun copy(): LandscapeManifest {
        assertThread()
        val result = LandscapeManifest()
        result.isPublishingAllowed = this.isPublishingAllowed
        result.version = this.version
        result.formatVersion = this.formatVersion
        result.type = this.type
        result.name = this.name
        result.isPanDownAllowed = this.isPanDownAllowed
        result.yMinPan = this.yMinPan
        result.yMaxPan = this.yMaxPan
        result.setPortraitInfo(portraitInfo?.copy())
        result.setLandscapeInfo(landscapeInfo?.copy())
        // Drops the view that the new manifest's init added. Without this step, a source with 3
        // views would produce a copy with 4, and defaultView would point at an empty view.
        result.clearViews()
        for (view in views) {
            result.addView(view.copy(result))
        }
        return result;
    }

    /**
     * Linear search over views, comparing ids.
     */
    fun hasView(viewId: String): Boolean {
        assertThread()
        return views.firstOrNull { it.id == viewId } != null
    }

    /// SERIALIZATION
    /**
     * Parses JSON.
     *
     * @param string JSON string to deserialize
     */
    fun deserialize(string: String) {
        // A null result from parseElement throws at the !!, and an element that is not an object
        // throws from jsonObject. In either case seal is never reached.
        val map = JsonUtil.parseElement(string)!!.jsonObject
        readJson(map)
        seal()
    }

    fun readJson(node: JsonObject) {
        assertThread()
        // A missing type defaults to "picture".
        val typeValue = JsonUtil.optString(node, "type") ?: "picture"
        isPublishingAllowed = JsonUtil.optBoolean(node, "allowPublish", false)
        name = JsonUtil.optString(node, "name")
        type = typeValue
        // Absent keys give 1 for both fields. A file without formatVersion therefore reads as 1,
        // although new manifests start at CURRENT_FORMAT_VERSION (2).
        version = JsonUtil.getInt(node, "version", 1)
        formatVersion = JsonUtil.getInt(node, "formatVersion", 1)
        isPanDownAllowed = JsonUtil.optBoolean(node, "panDown", true)
        yMinPan = JsonUtil.optFloat(node, "yMinPan", Float.NaN)
        yMaxPan = JsonUtil.optFloat(node, "yMaxPan", Float.NaN)
        setPortraitInfo(readOrientationJson(node, "portrait"))
        setLandscapeInfo(readOrientationJson(node, "landscape"))
        // Assigned through the property setters, so an absent array resets that descriptor to
        // null.
        propertiesUi = readPropertiesUi(node, "propertiesUi")
        surpriseMenuUi = readSurpriseMenuUi(node, "surpriseMenuUi")
        // Existing views, including the one from init, are discarded. The default view is rebuilt
        // from the root object, so view keys at root level belong to views[0].
        clearViews()
        var defaultView = LandscapeViewManifest(this)
        defaultView.readJson(node)
        addView(defaultView)
        // Each entry becomes an extra view after the default one, with its id set before its
        // readJson runs. Two entries give views.size == 3. An entry that is not an object throws
        // at jsonObject.
        val viewsArray = JsonUtil.optArray(node, "views")
        if (viewsArray != null) {
            val size = viewsArray.size
            for (i in 0 until  size) {
                val viewJson = viewsArray[i].jsonObject
                val view = LandscapeViewManifest(this)
                view.id = JsonUtil.optString(viewJson, "id")
                view.readJson(viewJson)
                addView(view)
            }
        }
        check(!views.isEmpty()) { "myViews size is 0" }
    }

    /**
     * Serializes Landscape manifest into a JSON string.
     *
     * @return serialized manifest as JSON string
     */
    override fun toString(): String {
        assertThread()
        // JsonObject is read-only, so writeJson fills a mutable copy, which is then wrapped again
        // for stringify.
        val obj = JsonObject(HashMap())
        val map = obj.toMutableMap()
        writeJson(map)
        return JsonUtil.stringify(JsonObject(map))
    }

    /**
     * Same output as toString, but without the assertThread check.
     */
    fun serializeToString(): String {
        val obj = JsonObject(HashMap())
        val map = obj.toMutableMap()
        writeJson(map)
        return JsonUtil.stringify(JsonObject(map))
    }

    /**
     * The orientation blocks are written only when they are set. The scalar fields are always
     * passed to the JsonUtil put helpers.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        assertThread()
        JsonUtil.putBoolean(map, "allowPublish", this.isPublishingAllowed, false)
        JsonUtil.putInt(map, "version", version, 1)
        JsonUtil.putInt(map, "formatVersion", formatVersion, 1)
        JsonUtil.putString(map, "type", type)
        JsonUtil.putString(map, "name", name)
        JsonUtil.putBoolean(map, "panDown", this.isPanDownAllowed, true)
        JsonUtil.putFloat(map, "yMinPan", this.yMinPan)
        JsonUtil.putFloat(map, "yMaxPan", this.yMaxPan)
        val portraitInfo = this.portraitInfo
        if (portraitInfo != null) {
            writeOrientationJson(portraitInfo, map, "portrait")
        }
        val landscapeInfo = this.landscapeInfo
        if (landscapeInfo != null) {
            writeOrientationJson(landscapeInfo, map, "landscape")
        }
        // Only the default view is written, directly into the root map; this matches how readJson
        // reads views[0] from the root object.
        views.get(0).writeJson(map)
    }

    /**
     * Pivot and undisclosed size for one orientation. Both are lateinit, so reading either one
     * before assignment throws UninitializedPropertyAccessException.
     */
    class OrientationInfo : ThreadProtectedNode() {
        private lateinit var _pivot: Point2

        private lateinit var _undisclosedSize: rs.lib.mp.pixi.Point2

        var pivot: Point2
            get() {
                assertThread()
                return _pivot
            }
            set(value) {
                assertThread()
                assertSeal()
                _pivot = value
            }

        /** Sets the pivot from a float point (the crop editor's). */
        fun setPivot(value: PointF2) {
            pivot = Point2(value.x, value.y)
        }

        var undisclosedSize: Point2
            get() {
                assertThread()
                return _undisclosedSize
            }
            set(value) {
                assertThread()
                assertSeal()
                _undisclosedSize = value
            }

        /**
         * Deep-copies each point that has been set and leaves unset points uninitialized in the
         * copy. It reads the backing fields directly, so it skips assertThread.
         */
        fun copy(): OrientationInfo {
            val result = OrientationInfo()
            if (::_pivot.isInitialized) {
                result._pivot = Point2()
                result._pivot.copyFrom(_pivot)
            }
            if (::_undisclosedSize.isInitialized) {
                result._undisclosedSize = rs.lib.mp.pixi.Point2()
                result._undisclosedSize.copyFrom(_undisclosedSize)
            }
            return result
        }

        /**
         * Compares all four coordinates after NumberUtils.toInt, in the same int form that
         * writeOrientationJson uses. Comparing instances whose points are unset throws.
         */
        override fun equals(other: Any?): Boolean {
            return (other is OrientationInfo) &&
                    if (this === other) true
                    else NumberUtils.toInt(pivot.x) == NumberUtils.toInt(other.pivot.x)
                            && NumberUtils.toInt(pivot.y) == NumberUtils.toInt(other.pivot.y)
                            && NumberUtils.toInt(undisclosedSize.y) == NumberUtils.toInt(other.undisclosedSize.y)
                            && NumberUtils.toInt(undisclosedSize.x) == NumberUtils.toInt(other.undisclosedSize.x)
        }

        /**
         * Combines the hashes of the two points with the usual multiplier of 31.
         */
        override fun hashCode(): Int {
            var result: Int = pivot.hashCode()
            result = 31 * result + undisclosedSize.hashCode()
            return result
        }
    }

    companion object {
        /**
         * Format version given to new manifests; readJson replaces it with the file's value, or 1
         * if the key is absent.
         */
        const val CURRENT_FORMAT_VERSION = 2
        const val KEY_UNDISCLOSED_SIZE = "undisclosedSize"
        const val KEY_WIDTH = "width"
        const val KEY_HEIGHT = "height"
    }
}
