package app.pritavan

/**
 * Whether the buttons of the create-landscape row are shown.
 */
class CategoryStatus(@JvmField val visible: Boolean)
