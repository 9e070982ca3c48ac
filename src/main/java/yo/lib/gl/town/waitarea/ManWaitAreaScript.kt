/*
 * Runs a man's stay in a wait area. On start he faces front in the default pose, joins the area's
 * x-sorted list and runs a waiting sub-script with a random timeout. When that wait finishes
 * without being cancelled, or when he is tapped, he leaves the area and walks a route from where
 * he stands to a randomised finish.
 */
package yo.lib.gl.town.waitarea

import app.random.RandomUtil
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.script.Script
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManRouteScript
import yo.lib.gl.town.man.ManScript

class ManWaitAreaScript(val area: WaitArea, man: Man) : ManScript(man) {

    override fun doStart() {
        val body = man.manBody
        body.selectArmature("Front")
        body.requireCurrentArmature().animation.gotoAndStop("default")

        area.add(man)

        val anim = ManWaitScript(man)
        // The wait lasts between 20 and 120 whole seconds; for example, randomLong returning 45
        // gives 45000 ms.
        anim.timeoutMs = 1000L * RandomUtil.randomLong(20, 120)
        anim.onFinishSignal.add(object : EventListener<Script.ScriptEvent> {
            override fun onEvent(event: Script.ScriptEvent?) {
                // Only a wait that ended by finishing, not by cancellation, sends the man onward.
                if (checkNotNull(event).script.isCancelled) return
                exit()
            }

        })
        runSubScript(anim)
    }

    private fun exit() {
        val controller = area.streetLife.menController
        // He is removed before the route is built, so the area's gap search no longer counts him.
        area.remove(man)
        val location = WaitAreaLocation(area)
        location.x = man.worldX
        location.z = man.worldZ
        // The start location takes his current world position, so he walks off from the spot where
        // he stood.
        val finish = controller.randomiseRouteFinish(man, location)
        val route = controller.router.buildRoute(location, finish)
        val script = ManRouteScript(man, route)
        man.runScript(script)

    }

    override fun doTap(e: PixiEvent) {
        exit()
    }

}
