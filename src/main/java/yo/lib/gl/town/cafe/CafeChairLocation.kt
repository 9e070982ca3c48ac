/*
 * Represents a single cafe seat as a GateLocation. Its init copies the constructor values into the
 * inherited fields. Entering and exiting produce a ManCafeEntranceScript with direction 3 or 4,
 * while selected seats a man at once.
 */
package yo.lib.gl.town.cafe

import app.common.Log2
import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.street.GateLocation
import yo.lib.gl.town.street.Street

class CafeChairLocation(
        id: String,
        street: Street,
        x: Float,
        z: Float,
        @JvmField var seatX: Float,
        @JvmField var seatY: Float,
        direction: Int
    ) : GateLocation() {

    @JvmField
    var table: CafeTable? = null

    @JvmField
    var cafe: Cafe? = null

    @JvmField
    var man: Man? = null

    init {
        this.id = id
        this.road = street
        this.x = x
        this.z = z
        this.direction = direction
    }

    override fun createEnterScript(man: Man): Script {
        return ManCafeEntranceScript(man, this, 3)
    }

    /**
     * z2 is ignored. The exit script always walks to the street's z1.
     */
    override fun createExitScript(man: Man, z2: Float): Script {
        return ManCafeEntranceScript(man, this, 4)
    }

    /**
     * The man is placed straight on the seat without a walk. If the chair is already busy, this
     * only logs and seats him anyway.
     */
    override fun selected(man: Man) {
        if (isBusy) {
            Log2.logSevere("CafeChairLocation.add(), chair is busy, id=${id}")
        }
        man.direction = direction
        man.worldZ = z
        man.screenX = seatX
        man.screenY = seatY
        man.runScript(ManCafeScript(man, this))
        isBusy = true
        man.setBigThreat(true)
        man.isOutside = true
        man.canDragUp = false
    }
}
