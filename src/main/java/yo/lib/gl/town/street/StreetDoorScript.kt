/*
 * Runs a DoorScript as a sub-script while marking the shared StreetDoorLocation busy. When the
 * door script ends, the flag is cleared and this script finishes.
 */
package yo.lib.gl.town.street

import rs.lib.mp.script.Script
import app.common.Log2
import yo.lib.gl.town.man.DoorScript
import yo.lib.gl.town.man.Man

/**
 * DoorScript wrapper able to lock/unlock the door shared with the street.
 */
class StreetDoorScript(private val location: StreetDoorLocation, man: Man) : Script() {
    @JvmField
    var doorScript: DoorScript = DoorScript(man, location)
    /**
     * Callbacks arriving after this script stopped are ignored. The busy flag is cleared only if
     * this script had started.
     */
    private val onDoorScriptFinish: Script.OnFinishCallback = object : Script.OnFinishCallback {
        override fun onEvent(s: Script) {
            if (!isRunning) return
            if (isStarted) {
                location.isBusy = false
            }
            finish()
        }
    }

    override fun doFinish() {
        // Cancelling this script cancels a door script that is still running.
        if (isCancelled && doorScript.isRunning) {
            doorScript.cancel()
        }
    }

    override fun doStart() {
        // A busy door only logs a message, and the man still proceeds, with the flag set again.
        if (location.isBusy && doorScript.man.direction == 3) {
            Log2.log("DoorScript.doStart(), the door is busy")
        }
        location.isBusy = true
        runSubScript(doorScript, onDoorScriptFinish)
    }
}
