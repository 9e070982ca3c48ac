package app.pritavan

/**
 * A landscape was saved or created by the editor: its id and name, and whether saving succeeded.
 */
class LandscapeChangeEvent(@JvmField val landscapeId: String?, @JvmField val name: String?, @JvmField val isSuccess: Boolean)
