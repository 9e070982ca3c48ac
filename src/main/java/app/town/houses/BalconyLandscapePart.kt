/*
 * Shows one figure at a time on a balcony, driven by a repeating random timer. doStart must run
 * first, because it builds the TimerScript that every other method uses. updateSpawnScript arms
 * that timer only while spawning is on, the balcony is empty and the part is playing. When the
 * timer ends without being cancelled, spawnMan places a figure and runs a ManBalconyScript on it.
 * When that script finishes, the figure is disposed, the slot is cleared and the timer is armed
 * again; doDetach stops the timer and removes the figure.
 */
package app.town.houses

import app.common.FloatRange
import app.common.Log2
import app.random.RandomUtil
import landscape.parts.TownLandscape
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script
import rs.lib.mp.script.TimerScript
import text.StringUtils
import yo.lib.gl.town.man.Man
import yo.lib.gl.town.man.ManBalconyScript
import yo.lib.gl.town.street.StreetLife
import yo.lib.mp.gl.landscape.core.LandscapePart

class BalconyLandscapePart : LandscapePart() {
    private lateinit var spawnScript: TimerScript
    private var balconyMan: Man? = null

    private val scriptFinishedListener = object : Script.OnFinishCallback {
        override fun onEvent(s: Script) {
            // updateSpawnScript and doDetach cancel the timer, and a cancelled run must not put a
            // figure on the balcony.
            if (s.isCancelled) {
                return
            }
            spawnMan()
            updateSpawnScript()
        }
    }

    private val manSpawnListener = object : EventListener<Script.ScriptEvent> {
        override fun onEvent(e: Script.ScriptEvent?) {
            e as Script.ScriptEvent
            // The same listener object is added to each new ManBalconyScript, so it is removed
            // here to keep it from piling up on finished scripts.
            e.script.onFinishSignal.removeListener(this)

            val man = balconyMan
            if (man != null && !man.isDisposed) {
                balconyMan?.dispose()
            }
            balconyMan = null
            updateSpawnScript()
        }
    }

    private fun pickMan(): Man {
        val menController = (this.landscape as TownLandscape).streetLife.menController
        return menController.randomise(1)
    }

    private fun spawnMan() {
        if (balconyMan != null) {
            Log2.warn("Balcony.spawn(), Balcony is busy")
            return
        }
        val dpiScale = vectorScale
        val m = pickMan()
        // Positions scale with vectorScale; at a scale of 2 the figure starts at x 80 and y 418,
        // and the walk ends at x 20.
        val startX = (40 * dpiScale).toInt()
        m.projector = null
        m.screenX = startX.toFloat()
        m.screenY = 209 * dpiScale
        val scale = m.scale
        // The figure is drawn at 90% of its normal scale, for example 1.0 becomes 0.9.
        m.scale = (scale * 0.9).toFloat()
        m.isZOrderUpdateEnabled = false
        // Index 0 puts the figure behind every other child of the container.
        container.addChildAt(m, 0)
        balconyMan = m

        val script = ManBalconyScript(m)
        script.startX = startX
        script.endX = (10 * dpiScale).toInt()
        script.onFinishSignal.addListener(manSpawnListener)
        m.runScript(script)
    }

    private fun updateSpawnScript() {
        val shouldSpawn = StreetLife.spawnMen
            && balconyMan == null
            && this.isPlay

        if (shouldSpawn) {
            // Cancelling before start makes the timer begin again with a new delay instead of
            // keeping an old countdown.
            if (spawnScript.isRunning) {
                spawnScript.cancel()
            }
            // Each wait is a new random value in spawnDelayRange, from 1000 to 600000.
            spawnScript.duration = (RandomUtil.randomInRange(spawnDelayRange).toLong())
            spawnScript.isPlay = true
            spawnScript.start()
        } else {
            if (spawnScript.isRunning) {
                spawnScript.cancel()
            }
        }
    }

    private fun spawnManNow() {
        this.spawnMan()
    }

    override fun doDetach() {
        if (spawnScript.isRunning) {
            spawnScript.cancel()
        }
        balconyMan?.dispose()
        balconyMan = null
    }

    override fun doDispose() {
        // spawnScript is created only in doStart, so touching it on an unstarted part would throw.
        if (!this.isStarted) {
            return
        }
        spawnScript.onFinishCallback = null
    }

    protected override fun doSpecialEvent(name: String): Boolean {
        // The special event "r" spawns a figure at once; spawnMan refuses if a figure is already
        // there.
        if (StringUtils.isEqual(name, "r")) {
            spawnManNow()
            return true
        }

        return false
    }

    override fun doStart() {
        spawnScript = TimerScript()
        spawnScript.ticker = this.context.ticker
        spawnScript.onFinishCallback = this.scriptFinishedListener
    }

    override fun doAttach() {
        updateSpawnScript()
    }

    companion object {
        private val spawnDelayRange = FloatRange(1000f, 600000f)
    }
}
