package sky.eraser

/**
 * Tells whether a landscape of a given name is already stored.
 */
interface LandscapeCheck {
    fun hasLandscape(landscapeName: String): Boolean
}
