/*
 * Groups the items of one room in a house and passes the house's calls on to them: attach, detach,
 * dispose, play state and light colours each go to every child in turn, and a colour update ends
 * with the room's RoomLight recomputing. The room registers itself with its house on construction,
 * after its light already exists.
 */
package yo.lib.mp.gl.house

class Room(val house: House, val type: Int) {
    @JvmField
    var name: String? = null
    @JvmField
    var light: RoomLight

    val lights: RoomLight
        get() = light
    /**
     * The hours the room's light may be on from and to (a shop's opening hours); NaN when unset.
     */
    @JvmField
    var wakeTime = Float.NaN
    @JvmField
    var sleepTime = Float.NaN
    var isDisposed = false
        private set
    private val children = ArrayList<RoomItem>()
    private var isPlay = false

    init {
        light = RoomLight(this)
        house.addRoom(this)
    }

    /**
     * The child is first brought to the room's current play state, so an item added while the room
     * plays starts playing at once; roomPlayChange ignores a value the child already has.
     */
    fun addChild(child: RoomItem) {
        child.roomPlayChange(isPlay)
        children.add(child)
    }

    fun attachChildren() {
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            child.attach()
        }
    }

    fun detachChildren() {
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            child.detach()
        }
    }

    /**
     * isDisposed is set before the children go, so a pending RoomLight task that fires later sees
     * the flag and stops.
     */
    fun dispose() {
        isDisposed = true
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            child.dispose()
        }
    }

    fun setPlay(value: Boolean) {
        if (isPlay == value) {
            return
        }
        isPlay = value
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            child.roomPlayChange(value)
        }
    }

    fun updateLight(ct: FloatArray, airCt: FloatArray) {
        val n = children.size
        for (i in 0 until n) {
            val child = children[i]
            child.updateLight(ct, airCt)
        }
        // After the children have the colours: a light change makes them read them.
        light.update()
    }

    override fun toString(): String {
        return if (name == null)
            "[Room]"
        else
            name!!
    }

    companion object {
    }
}
