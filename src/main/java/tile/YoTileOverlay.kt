package tile

/**
 * A tile layer added to a map (MapController.addTileOverlay).
 */
interface YoTileOverlay {
    fun clearTileCache()
    fun isVisible(): Boolean
    fun remove()
    fun setVisible(visible: Boolean)
}
