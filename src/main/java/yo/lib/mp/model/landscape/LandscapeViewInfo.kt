/*
 * Holds a landscape view's id, optional water settings and optional manifest, tied to its owning
 * LandscapeInfo. Content arrives in one of three ways: from another instance through setContent or
 * copy, from a manifest through its setter, or from JSON through readJson. Water is reused in
 * place when present, so callers keeping the WaterInfo see updates. writeJson and toString emit
 * the id and water.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.thread.ThreadProtectedNode

class LandscapeViewInfo(val landscapeInfo: LandscapeInfo) : ThreadProtectedNode() {
    var id: String? = null
    var water: WaterInfo? = null

    @JvmField
    var hasManifest: kotlin.Boolean = false

    private lateinit var _manifest: LandscapeViewManifest

    /**
     * The manifest is copied only when the source has one, so an existing manifest here is kept
     * otherwise. A null source water clears ours, and a non-null one is copied into the existing
     * WaterInfo.
     */
    fun setContent(ob: LandscapeViewInfo) {
        this.assertThread()
        this.id = ob.id
        if (ob.hasManifest) {
            this.manifest = ob.manifest
        }
        val water = ob.water
        if (water != null) {
            val water2 = this.water
            if (water2 == null) {
                this.water = water.copy(this)
            } else {
                water2.setContent(water)
            }
        } else {
            this.water = null
        }
    }

    var manifest: LandscapeViewManifest
        get() = this._manifest
        set(value) {
            this.assertThread()
            this.assertSeal()
            this._manifest = value
            this.hasManifest = true
            val water = value.water
            if (water != null) {
                this.id = value.id
                var water2 = this.water
                if (water2 == null) {
                    water2 = WaterInfo(this)
                    this.water = water2
                }
                water2.setConfig(water)
            }
        }

    fun invalidate() {
        this.landscapeInfo.invalidateAll()
    }

    val isNight: kotlin.Boolean
        get() = ID_NIGHT == this.id

    override fun toString(): String {
        val b = LinkedHashMap<String, JsonElement>()
        this.writeJson(b)
        val json = JsonUtil.stringify(JsonObject(b))
        return json + "\n" + "manifest..." + "\n" + (if (this.hasManifest) this.manifest else null)
    }

    fun readJson(node: JsonObject) {
        this.id = JsonUtil.getString(node, "id")
        // Missing "water" leaves the current water as it is, unlike setContent, which clears it.
        val water = JsonUtil.getJsonObject(node, "water")
        if (water != null) {
            var water2 = this.water
            if (water2 == null) {
                water2 = WaterInfo(this)
                this.water = water2
            }
            water2.readJson(water)
        }
    }

    fun writeJson(map: MutableMap<String, JsonElement>) {
        JsonUtil.setString(map, "id", this.id)
        val water = this.water
        if (water != null) {
            water.writeJson(JsonUtil.createChildMap(map, "water"))
        }
    }

    fun copy(landscapeInfoCopy: LandscapeInfo): LandscapeViewInfo {
        this.assertThread()
        val info = LandscapeViewInfo(landscapeInfoCopy)
        info.setContent(this)
        // The copy's manifest presence, taken from this view, must match the given
        // LandscapeInfo's, or it throws.
        if (landscapeInfoCopy.hasManifest != info.hasManifest) {
            throw IllegalStateException("Manifest missing")
        } else {
            return info
        }
    }

    companion object {
        @JvmField
        var ID_NIGHT: String = "night"
    }
}
