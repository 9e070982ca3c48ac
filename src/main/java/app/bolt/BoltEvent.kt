/*
 * An Event that carries the LightningBolt it concerns under the given type, readable through the
 * bolt property or getBolt().
 */
package app.bolt

import rs.lib.mp.event.Event

class BoltEvent(type: String, bolt: LightningBolt) : Event(type) {
    companion object {
    }

    private val myBolt: LightningBolt

    init {

        myBolt = bolt
    }

    /** The property form of [getBolt]. */
    val bolt: LightningBolt
        @JvmName("bolt") get() = myBolt

    fun getBolt(): LightningBolt {
        return myBolt
    }
}
