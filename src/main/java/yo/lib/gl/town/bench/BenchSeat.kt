package yo.lib.gl.town.bench

import yo.lib.gl.town.man.Man

/**
 * A seat is reserved as soon as it has a man; occupied becomes true only once the bench script
 * starts.
 */
class BenchSeat(@JvmField var bench: BenchPart) {
    @JvmField
    var man: Man? = null
    @JvmField
    var occupied = false

    /**
     * screen x of the seat, set when the seat is reserved
     */
    var x = 0f

    val isReserved: Boolean
        get() = man != null

}
