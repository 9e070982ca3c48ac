package radar.tile

import app.tiles.TileParams

/**
 * Tracks tile children waiting for their parent tile so we don't bother loading them again
 */
class TileWaitingTracker {
    /**
     * Stores a map of key = parent tile. value = children that are waiting to be loaded
     */
    private val childrenByParent = HashMap<String, ArrayList<TileParams>>()
    /**
     * Keeps the full parent params for each key, because the key string alone cannot be turned
     * back into TileParams.
     */
    private val parentByKey = HashMap<String, TileParams>()

    /**
     * Lookup the parent tile that this tile is waiting for if it exists
     * @return the parent tile or null
     */
    @Synchronized
    fun findParent(child: TileParams?): TileParams? {
        // Linear scan over all parents, and the first parent whose list holds the child wins.
        for (entry in childrenByParent.keys) {
            val value = childrenByParent[entry]!!
            if (value.contains(child)) {
                return parentByKey[entry]
            }
        }
        return null
    }

    @Synchronized
    fun getChildren(parent: TileParams): List<TileParams>? {
        val key = formatKey(parent)
        return childrenByParent[key]
    }

    /**
     * Adds a tile as child of parent
     */
    @Synchronized
    fun addChild(parent: TileParams, child: TileParams) {
        val key = formatKey(parent)
        var children: ArrayList<TileParams>? = childrenByParent[key]
        if (children == null) {
            children = ArrayList()
        }
        // Duplicate children are ignored, so each child is listed once per parent.
        if (children.contains(child)){
            return;
        }

        children.add(child)
        childrenByParent[key] = children
        parentByKey[key] = parent
    }

    /**
     * Removes a parent from the tracker
     */
    @Synchronized
    fun removeChildren(parent: TileParams) {
        val key = formatKey(parent)
        childrenByParent.remove(key)
        parentByKey.remove(key)
    }

    // The names the tile repository calls these by.

    fun getParent(child: TileParams?): TileParams? = findParent(child)

    fun getWaiting(parent: TileParams): List<TileParams>? = getChildren(parent)

    fun addWaiting(parent: TileParams, child: TileParams) = addChild(parent, child)

    fun removeWaiting(parent: TileParams) = removeChildren(parent)

    companion object ChildTileIndexCompanion {

        private fun formatKey(params: TileParams): String {
            // Unlike the cache key, this key leaves out the layer source id, so parents that
            // differ only by source share one entry.
            return ("x=" + params.x
                    + ",y=" + params.y
                    + ",z=" + params.zoom
                    + ",time=" + params.time
                    + ",layer=" + params.layer.id)
        }
    }

}
