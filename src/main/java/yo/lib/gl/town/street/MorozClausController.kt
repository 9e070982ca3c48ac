/*
 * Keeps up to two Moroz actors, a primary and a secondary, walking the host's streets while
 * enabled. The primary is reused: each time it exits, it re-enters at a random street. The
 * secondary is disposed on exit and respawned by a timer after a random delay. Location info
 * decides which role is primary, and a secondary is scheduled only once an isCis location has set
 * secondaryName. dispose tears down both actors and the timer listener added in init.
 */
package yo.lib.gl.town.street

import app.common.FloatRange
import app.common.Log2
import app.random.RandomUtil
import app.sound.DelayTimer
import app.town.seasonal.SeasonalDecorController
import app.util.IntFormat
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorEvent
import yo.lib.gl.town.creature.StreetWalkScript
import yo.lib.gl.town.man.Gentleman
import yo.lib.gl.town.man.moroz.Moroz
import java.util.ArrayList

internal class MorozClausController(private val host: MenController) {
    /**
     * Slot PRIMARY and slot SECONDARY each hold at most one live actor, or null.
     */
    private val men = arrayOfNulls<Moroz>(2)
    private var isEnabled = false
    /**
     * Stays null until setEnabled(true), then is set to "moroz" for isCis locations and to "claus"
     * otherwise.
     */
    private var primaryName: String? = null
    private var secondaryName: String? = null
    private var timer = DelayTimer(1000, 1)

    /**
     * Each timer fire spawns the secondary; this listener is added in init and removed in dispose.
     */
    private val tick: EventListener<Event> = EventListener { spawn(SECONDARY) }
    private val onManExit: EventListener<ActorEvent> = EventListener { e: ActorEvent? ->
        val man = checkNotNull(e).actor as Moroz
        val index = men.indexOf(man)
        if (index == -1) {
            Log2.logSevere("moroz not found in array")
            return@EventListener
        }
        man.selectStreetLocation(null)
        // While enabled, the primary is not disposed but sent straight back onto a new random
        // street.
        if (isEnabled && index == PRIMARY) {
            enterRandomly(man)
            return@EventListener
        }
        man.onExit.remove(onManExit)
        man.dispose()
        if (men[index] == null) {
            Log2.logSevere("moroz man is not found")
        }
        men[index] = null
        // After a secondary leaves, a new one is scheduled only if the controller is still
        // enabled.
        if (isEnabled && index == SECONDARY) {
            scheduleSecondarySpawn()
        }
    }

    private fun enterRandomly(man: Moroz) {
        var street = host.randomiseStreet()
        // With forceVisible set, the street is pinned to the first man-street index instead of the
        // random pick.
        if (SeasonalDecorController.forceVisible) {
            street = host.streetLife.streets[host.streetLife.manStreetIndices[0]]
        }
        man.selectStreetLocation(host.randomiseStreetEntrance(street))
        man.runScript(StreetWalkScript(man, street))
    }

    private fun scheduleSecondarySpawn() {
        timer.reset()
        // The delay is drawn from the range of 5,000 to 300,000 ms.
        val delay = RandomUtil.randomInRange(SECONDARY_SPAWN_RANGE_MS).toLong()
        timer.delay = delay
        timer.start()
    }

    fun createMan(index: Int): Moroz {
        val moroz = host.factory.createMan("moroz") as Moroz
        // Exit does not dispose the actor, because onManExit decides between reuse and disposal.
        moroz.toDisposeOnExit = false
        val manName: String
        // Compares (primaryName == "moroz") with (index == PRIMARY). For example, with primaryName
        // "claus" the primary gets false == true, so CLAUS, and the secondary gets false == false,
        // so MOROZ.
        if (primaryName == "moroz" == (index == PRIMARY)) {
            moroz.role = Gentleman.MOROZ
            manName = "moroz"
        } else {
            moroz.role = Gentleman.CLAUS
            manName = "claus"
        }
        val soundNames = ArrayList<String>()
        // Builds three sound names from the role name, with suffixes formatted from 1 to 3.
        for (i in 0..2) {
            soundNames.add(manName + "-" + IntFormat.format(i + 1))
        }
        val snd = soundNames.toTypedArray()
        moroz.tapSoundNames = snd
        moroz.particleHost.particleManager = host.streetLife.particleManager
        moroz.randomise()
        moroz.onExit.add(onManExit)
        return moroz
    }

    fun dispose() {
        val a = men[PRIMARY]
        if (a != null) {
            a.selectStreetLocation(null)
            a.onExit.remove(onManExit)
            // The isDisposed check keeps an already disposed actor from being disposed again.
            if (!a.isDisposed) a.dispose()
            men[PRIMARY] = null
        }
        val b = men[SECONDARY]
        if (b != null) {
            b.selectStreetLocation(null)
            b.onExit.remove(onManExit)
            if (!b.isDisposed) b.dispose()
            men[SECONDARY] = null
        }
        timer.event.remove(tick)
        if (timer.isRunning) timer.stop()
    }

    fun setEnabled(value: Boolean) {
        if (isEnabled == value) return
        isEnabled = value
        // Disabling only stops the pending timer; actors already on the street stay until they
        // exit, and onManExit then disposes them.
        if (!isEnabled) {
            if (timer.isRunning) timer.stop()
            return
        }
        val info = host.streetLife.context.getLocation().requireInfo()
        primaryName = "claus"
        if (info.isCis) {
            primaryName = "moroz"
            secondaryName = "claus"
        }
        spawn(PRIMARY)
        // The secondary is scheduled only after an isCis location has set secondaryName, and only
        // when no secondary is present.
        if (secondaryName != null && men[SECONDARY] == null) {
            scheduleSecondarySpawn()
        }
    }

    fun spawn(which: Int) {
        var man = men[which]
        // Reuses an actor already in the slot, so spawning never creates a second actor for the
        // same index.
        if (man == null) {
            man = createMan(which)
            men[which] = man
        }
        enterRandomly(man)
    }

    init {
        timer.event.add(tick)
    }

    companion object {
        const val PRIMARY = 0
        const val SECONDARY = 1
        private val SECONDARY_SPAWN_RANGE_MS = FloatRange(5000f, 300000f)
    }
}
