/*
 * Base for room children: the room pushes play state and light colours into it, and subclasses
 * react through doPlay and doUpdateLight, which run only on a real play change or after the new
 * colour arrays are stored.
 */
package yo.lib.mp.gl.house

/**
 * Base class for room children.
 */
open class RoomItem(@JvmField var room: Room) {
    val house: House
        get() = room.house

    /**
     * Set only by updateLight, so reading them before its first call throws.
     */
    protected lateinit var ct: FloatArray
    protected lateinit var airCt: FloatArray
    var isDisposed = false
        protected set
    @JvmField
    protected var isPlay = false

    fun roomPlayChange(isPlay: Boolean) {
        if (this.isPlay == isPlay) return

        this.isPlay = isPlay

        doPlay(isPlay)
    }

    open fun attach() {
        // override me
    }

    open fun detach() {
        // override me
    }

    open fun dispose() {
        // override me
        isDisposed = true
    }

    protected open fun doPlay(isPlay: Boolean) {
        // override me
    }

    protected open fun doUpdateLight() {
        // override me
    }

    fun updateLight(ct: FloatArray, airCt: FloatArray) {
        this.ct = ct
        this.airCt = airCt
        doUpdateLight()
    }
}
