package app.refcount

/**
 * The listener that every RefCount tells of its changes; its hooks do nothing unless a subclass
 * is given.
 */
object SkyModelDelta {
    private val listener = RefListener()

    @JvmStatic
    fun getListener(): RefListener = listener
}
