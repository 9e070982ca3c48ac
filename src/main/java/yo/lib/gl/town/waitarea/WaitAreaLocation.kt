/*
 * Street location inside a wait area. It lies on the area's street, reserving or releasing it
 * updates the area's sorted reservations, and entering it runs the man's wait-area script as a
 * sub-script.
 */
package yo.lib.gl.town.waitarea

import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManScript
import yo.lib.gl.town.street.StreetLocation

class WaitAreaLocation(val area: WaitArea):
		StreetLocation() {

	init {
		road = area.street
	}

	override fun createEnterScript(man: Man): Script? {
		return object: ManScript(man) {
			override fun doStart() {
                runSubScript(ManWaitAreaScript(area, man))
            }
		}
	}

	override fun release() {
		area.releaseLocation(this)
	}

	override fun reserve() {
		area.reserveLocation(this)
	}
}
