/*
 * Sub-script that sets a countdown from timeoutMs when it starts, subtracts each tick's delta and
 * finishes itself once the countdown drops below zero.
 */
package yo.lib.gl.town.waitarea

import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManScript

class ManWaitScript(man: Man) : ManScript(man) {

    var timeoutMs = 10000L
    /**
     * -1 means no countdown is running.
     */
    private var myTimeoutTimer = -1L

    override fun doStart() {
        myTimeoutTimer = timeoutMs
    }

    override fun doTick(deltaMs: Long) {
        if (myTimeoutTimer != -1L){
            myTimeoutTimer -= deltaMs
            if (myTimeoutTimer < 0){
                myTimeoutTimer = -1L
                finish()
            }
        }
    }

}
