/*
 * Turns an FbTextureAtlas into a map from names to rectangles over one shared texture, and hands
 * out drawers and sprites for its regions. Each lookup builds a new RenderTextureDrawer around the
 * stored rectangle and the atlas texture. A missing name throws in debug mode and otherwise gives
 * null, which getSprite and getRegion turn into an IllegalStateException.
 */
package rs.lib.mp.pixi

import app.common.DebugFlags
import app.landscape.buildings.FbTextureAtlas
import java.util.Comparator

class TextureAtlas(val texture: MpTexture, atlas: FbTextureAtlas) {

    /**
     * Keeps insertion order; a repeated name replaces the rectangle but keeps its first position.
     */
    private val regions = LinkedHashMap<String, Rect2>()


    init {
        val count = atlas.regionCount
        for (i in 0 until count) {
            val region = atlas.getRegion(i)
            val name = region.name
            val x = region.left.parseIntOrZero()
            val y = region.top.parseIntOrZero()
            val w = region.width.parseIntOrZero()
            val h = region.height.parseIntOrZero()

            val pivotXString = region.pivotX ?: null
            val pivotYString = region.pivotY ?: null

            val rect = Rect2(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat())
            // A pivot is set only when both coordinates are present.
            if (pivotXString != null && pivotYString != null) {
                rect.pivotX = pivotXString.parseIntOrZero().toFloat()
                rect.pivotY = pivotYString.parseIntOrZero().toFloat()
            }
            regions[name] = rect
        }
    }

    fun getSprite(name: String): TextureSprite {
        return checkNotNull(createSprite(name))
    }

    fun createSprite(name: String): TextureSprite? {
        val subTexture = findRegion(name) ?: return null
        val sprite = TextureSprite(subTexture)
        sprite.name = name
        return sprite
    }

    fun getRegion(name: String): RenderTextureDrawer {
        return checkNotNull(findRegion(name))
    }

    fun getTexture(name: String): RenderTextureDrawer = getRegion(name)

    fun findRegion(name: String): RenderTextureDrawer? {
        val frame = regions[name]
        if (frame == null) {
            if (DebugFlags.debugMode) {
                throw RuntimeException("BETA, region not found, name=" + name)
            }
            return null
        }

        return RenderTextureDrawer(texture, frame)
    }

    /**
     * When a list is given, results are appended to it, so the returned array also holds whatever
     * the list already contained. The empty prefix matches every name.
     */
    fun findRegions(prefix: String = "", list: ArrayList<RenderTextureDrawer>? = null): Array<RenderTextureDrawer> {
        var list = list ?: ArrayList<RenderTextureDrawer>()
        val names = listRegionNames(prefix)
        for (name in names) {
            val region = findRegion(name)
            if (region != null) {
                list.add(region)
            }
        }
        return list.toTypedArray()
    }

    fun listRegionNames(prefix: String): List<String> {
        val list = mutableListOf<String>()
        for (s in regions.keys) {
            if (s.indexOf(prefix) == 0) {
                list.add(s)
            }
        }
        // Sorting is by character, not by number: walk1, walk2 and walk10 come out as walk1,
        // walk10, walk2.
        list.sortWith(CaseInsensitiveComparator())
        return list
    }

    class CaseInsensitiveComparator: Comparator<String> {
        override fun compare(a: String?, b: String?): Int {
            // Nulls sort first.
            if (a == null && b == null) return 0
            if (a == null) return -1
            if (b == null) return 1
            return a.compareTo(b, ignoreCase = true)
        }
    }

    /**
     * The regions whose names start with [prefix], in name order: the frames of a clip.
     */
    fun getTextures(prefix: String): Array<RenderTextureDrawer> = findRegions(prefix)

    /**
     * Returns the stored rectangle itself, so changing it changes every drawer built from that
     * region.
     */
    fun getRegionFrame(name: String): Rect2? {
        return regions[name]
    }

    fun dispose() {
        texture.dispose()
    }

    /**
     * Null, empty and unparsable text all give 0, including "12.5" and " 7", since toInt does not
     * trim.
     */
    fun String?.parseIntOrZero(): Int {
        return this?.let {
            if ("" != it) {
                try {
                    it.toInt()
                }
                catch (e: NumberFormatException) { 0 }
            }
            else 0
        } ?: 0
    }

    /** findRegion under the name the horse clips use. */
    fun findByName(name: String): RenderTextureDrawer? = findRegion(name)
}
