package app.pritavan

/**
 * Whether the buttons of the create-landscape row are shown.
 */
open class CategoryStatus(@JvmField var visible: Boolean)
