package observable

/**
 * Bounds the landscape's renderers keep to.
 */
object RenderConstants {
    /**
     * The least visibility the photo's haze works with ([LandscapeContext.visibilityK] runs from 0,
     * fog, to 1, clear air), so the thickest fog still leaves the near photo seen.
     */
    const val minVisibilityK = 0.1f
}
