/*
 * Holds one landscape view's settings read from a manifest JSON node, and writes them back while
 * leaving out values equal to readJson's defaults. readJson fills every field except id. It also
 * stores the horizon as the default that resetHorizonLevel returns to. writeJson emits the current
 * horizon, so an edited horizon becomes the default after a write and a read. copy rebuilds the
 * view under another LandscapeManifest, and toString puts the id in front of the writeJson output.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.thread.ThreadProtectedNode

/**
 * One view of a landscape as its manifest describes it: picture size, horizon, sky, depth and
 * parallax maps and water. The manifest root holds the default view; "views" lists the others.
 */
class LandscapeViewManifest(val manifest: LandscapeManifest) : ThreadProtectedNode() {
    var id: String? = null
    var name: String? = null
    var width = 0
    var height = 0
    var photoUrl: String? = null
    var photoAuthor: String? = null

    /** In picture pixels from the top; NaN when the manifest gives none. */
    @set:JvmName("assignHorizonLevel")
    var horizonLevel = Float.NaN
        set(value) {
            assertSeal()
            field = value
        }
    /**
     * The horizon as last read from JSON. Only readJson and copy set it, and resetHorizonLevel
     * restores horizonLevel to it.
     */
    private var defaultHorizonLevel = Float.NaN
    var hudConflictLevel = Float.NaN
    var wantSky = true
    var wasSkyAutoMasked = false
    var maskBlurRadius = Float.NaN
    var maskBlurScale = Float.NaN

    /** The masked photo gets a blurred outline under it, so that its edge does not cut hard. */
    var isOutlineBlurRequired = false
    var depthInfo: DepthInfo? = null
    var parallaxInfo: ParallaxInfo? = null
    var water: WaterConfig? = null

    /** The picture's clockwise rotation in degrees: 0, 90, 180 or 270. */
    var rotation = 0
        private set

    /**
     * How the view comes in: 0 fades in after a second's wait, other values at once.
     */
    var entranceMode = 0

    /**
     * Turns the view by degrees, a multiple of 90, clockwise when positive; a quarter turn swaps
     * width and height.
     */
    fun rotate(degrees: Int) {
        assertSeal()
        // Keeps rotation in 0..359 for negative turns too: from 90, rotate(-180) gives (-90 % 360
        // + 360) % 360 = 270.
        rotation = ((rotation + degrees) % 360 + 360) % 360
        // An odd number of quarter turns swaps the sides: 90 and -90 swap, while 180 and -180
        // (-180 / 90 = -2) do not.
        if (degrees / 90 % 2 != 0) {
            val w = width
            width = height
            height = w
        }
    }

    /** Sets the horizon level from a whole number of pixels. */
    fun setHorizonLevel(value: Int) {
        horizonLevel = value.toFloat()
    }

    /**
     * Same effect as assigning horizonLevel. The property's setter is JVM-named
     * assignHorizonLevel, so the two names do not clash on the JVM.
     */
    fun setHorizonLevel(value: Float) {
        horizonLevel = value
    }

    fun isHorizonLevelSet(): Boolean = !horizonLevel.isNaN()

    /**
     * Renamed on the JVM because this getter and isHorizonLevelSet() would otherwise compile to
     * the same method signature.
     */
    @get:JvmName("horizonLevelSet")
    val isHorizonLevelSet: Boolean
        get() = isHorizonLevelSet()

    fun resetHorizonLevel() {
        horizonLevel = defaultHorizonLevel
    }

    fun readJson(node: JsonObject) {
        name = JsonUtil.getString(node, "name")
        width = JsonUtil.getInt(node, "width", 0)
        height = JsonUtil.getInt(node, "height", 0)
        photoUrl = JsonUtil.getString(node, "photoUrl")
        photoAuthor = JsonUtil.getString(node, "photoAuthor")
        defaultHorizonLevel = JsonUtil.getFloat(node, "horizonLevel")
        horizonLevel = defaultHorizonLevel
        hudConflictLevel = JsonUtil.getFloat(node, "hudConflictLevel")
        wantSky = JsonUtil.getBoolean(node, "wantSky", true)
        wasSkyAutoMasked = JsonUtil.getBoolean(node, "wasSkyAutoMasked", false)
        maskBlurRadius = JsonUtil.getFloat(node, "maskBlurRadius")
        maskBlurScale = JsonUtil.getFloat(node, "maskBlurScale")
        isOutlineBlurRequired = JsonUtil.getBoolean(node, "outlineBlur", false)
        // Read as stored, without swapping width and height; rotate() is how a view that is
        // already loaded gets turned.
        rotation = JsonUtil.getInt(node, "rotation", 0)
        entranceMode = JsonUtil.getInt(node, "entranceMode", 0)
        // A missing depth, parallax or water node sets the field to null, so reading into a used
        // instance drops its old values.
        depthInfo = JsonUtil.getObject(node, "depth")?.let { DepthInfo().apply { readJson(it) } }
        parallaxInfo = JsonUtil.getObject(node, "parallax")?.let { ParallaxInfo().apply { readJson(it) } }
        water = JsonUtil.getObject(node, "water")?.let { WaterConfig.fromJson(it) }
    }

    /**
     * Adds entries to map rather than replacing it. Zero sizes, zero rotation and entrance mode,
     * NaN floats, wantSky true and false flags are left out, and id is never written.
     */
    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.putString(map, "name", name)
        if (width != 0) JsonUtil.putString(map, "width", width.toString())
        if (height != 0) JsonUtil.putString(map, "height", height.toString())
        JsonUtil.putString(map, "photoUrl", photoUrl)
        JsonUtil.putString(map, "photoAuthor", photoAuthor)
        // The current level is written, not the default, so after a read it becomes both.
        if (!horizonLevel.isNaN()) JsonUtil.putString(map, "horizonLevel", horizonLevel.toString())
        if (!hudConflictLevel.isNaN()) JsonUtil.putString(map, "hudConflictLevel", hudConflictLevel.toString())
        if (!wantSky) JsonUtil.putString(map, "wantSky", "false")
        if (wasSkyAutoMasked) JsonUtil.putString(map, "wasSkyAutoMasked", "true")
        if (!maskBlurRadius.isNaN()) JsonUtil.putFloat(map, "maskBlurRadius", maskBlurRadius)
        if (!maskBlurScale.isNaN()) JsonUtil.putFloat(map, "maskBlurScale", maskBlurScale)
        if (isOutlineBlurRequired) JsonUtil.putString(map, "outlineBlur", "true")
        if (rotation != 0) JsonUtil.putInt(map, "rotation", rotation)
        if (entranceMode != 0) JsonUtil.putInt(map, "entranceMode", entranceMode)
        depthInfo?.let { map["depth"] = it.toJson() }
        parallaxInfo?.let { map["parallax"] = it.toJson() }
        water?.let { map["water"] = it.toJson() }
    }

    /**
     * The manifest argument becomes the owner of the copy. depthInfo, parallaxInfo and water are
     * assigned by reference, so both views share those objects.
     */
    fun copy(manifest: LandscapeManifest): LandscapeViewManifest {
        val result = LandscapeViewManifest(manifest)
        result.id = id
        result.name = name
        result.width = width
        result.height = height
        result.photoUrl = photoUrl
        result.photoAuthor = photoAuthor
        result.horizonLevel = horizonLevel
        result.defaultHorizonLevel = defaultHorizonLevel
        result.hudConflictLevel = hudConflictLevel
        result.wantSky = wantSky
        result.wasSkyAutoMasked = wasSkyAutoMasked
        result.maskBlurRadius = maskBlurRadius
        result.maskBlurScale = maskBlurScale
        result.isOutlineBlurRequired = isOutlineBlurRequired
        result.rotation = rotation
        result.entranceMode = entranceMode
        result.depthInfo = depthInfo
        result.parallaxInfo = parallaxInfo
        result.water = water
        return result
    }

    override fun toString(): String {
        val map = LinkedHashMap<String, JsonElement>()
        writeJson(map)
        // The id is put in front because writeJson never writes it.
        return "id=$id " + JsonUtil.stringify(JsonObject(map))
    }
}
