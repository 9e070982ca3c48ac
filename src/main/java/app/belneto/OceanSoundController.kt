/*
 * Mixes three looping ocean sounds whose volumes follow the landscape's wind speed. The loops come
 * from an OceanLoops group built by the companion's create, which also records sound pack usage
 * whenever the group starts. The controller mutes the loops while paused and recomputes volumes on
 * landscape sound events. It listens to those events only while active and not paused, and dispose
 * stops the loops and drops the listener.
 */
package app.belneto

import app.common.App
import yo.lib.mp.gl.sound.SoundContext
import yo.lib.mp.gl.sound.SoundController
import app.task.SoundLoop
import app.task.SoundPool
import app.task.SoundPoolProvider
import app.task.LoopGroup
import app.util.EasingFunctions
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import observable.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.ZipDownloadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer

class OceanSoundController(private val landscapeContext: LandscapeContext, private val loadTask: OceanLoops) : SoundController(landscapeContext.soundContext) {
    /**
     * The loop order follows create: ocean1, ocean2 and ocean3 feed the calm, medium and strong
     * layers.
     */
    private val calmLoop: SoundLoop = loadTask.loops[0]
    private val mediumLoop: SoundLoop = loadTask.loops[1]
    private val strongLoop: SoundLoop = loadTask.loops[2]

    /**
     * Loops start silent, muted to match the paused state, until onResume or setPaused updates
     * them.
     */
    init {
        calmLoop.volume = 0f
        mediumLoop.volume = 0f
        strongLoop.volume = 0f
        calmLoop.muted = isPaused()
        mediumLoop.muted = isPaused()
        strongLoop.muted = isPaused()
    }

    private fun updateSubscription() {
        // Volume updates are needed only while the controller is active and isPaused() is false;
        // that combination is also when the loops are left unmuted.
        val subscriptionNeeded = isActive() && !isPaused()
        // Adds or removes the handler only when the wanted state differs from the current
        // registration, so repeated calls never register it twice.
        if (subscriptionNeeded == landscapeContext.soundEvents.has(this::onLandscapeContextChange)) {
            return
        }
        if (subscriptionNeeded) {
            landscapeContext.soundEvents.add(this::onLandscapeContextChange)
        } else {
            landscapeContext.soundEvents.remove(this::onLandscapeContextChange)
        }
    }

    /**
     * Wind speed in m/s, or 0 when not provided, is raised to 1.5 to give t; mt peaks at 1 when t
     * is 0.5 and is 0 at t 0 or 1. sv is a quarter of the global sound volume. At t 0, medium and
     * strong are silent and calm gets 0.2 * sv times the eased factor, which is at least 0.5. At t
     * 0.5 (wind about 0.63 m/s), medium reaches 0.24 * sv and the shared fade is 0.2 * sv.
     */
    private fun updateVolumes() {
        val wind = landscapeContext.model.wind
        val w = if (wind.speed.isProvided) WaterLayer.toMs(wind.speed.value) else 0f
        val t = w.pow(1.5f)
        val mt = 1f - abs(t - .5f) * 2f
        val sv = SoundContext.volume * .25f
        val fade = (1f - mt * .8f) * sv
        calmLoop.volume = (1f - t) * fade * .2f * max(EasingFunctions.ease(10f * t), .5f)
        mediumLoop.volume = sv * mt * .8f * .3f
        strongLoop.volume = fade * t * 1f
    }

    override fun dispose() {
        calmLoop.stop()
        mediumLoop.stop()
        strongLoop.stop()
        landscapeContext.soundEvents.remove(this::onLandscapeContextChange)
    }

    override fun setPaused(paused: Boolean) {
        // Muting rather than stopping leaves the loops playing; volumes are refreshed at once when
        // an active controller is unpaused.
        calmLoop.muted = paused
        mediumLoop.muted = paused
        strongLoop.muted = paused
        updateSubscription()
        if (!paused && isActive()) {
            updateVolumes()
        }
    }

    override fun onResume(firstTime: Boolean) {
        // Volumes are set before playback only on the first resume and only when not paused.
        // Muting then follows the current pause state, and the subscription follows isActive.
        if (firstTime && !isPaused()) {
            updateVolumes()
        }
        calmLoop.play()
        mediumLoop.play()
        strongLoop.play()
        calmLoop.muted = isPaused()
        mediumLoop.muted = isPaused()
        strongLoop.muted = isPaused()

        updateSubscription()
    }

    fun onLandscapeContextChange(event: DeltaEvent?) {
        updateVolumes()
    }

    companion object {
        /**
         * checkThread runs first; the usage mark carries 168 hours expressed in milliseconds.
         */
        private fun markSoundUsage() {
            App.instance.checkThread()
            YoModel.appdataRepo.markFileUsage("water/ocean_sound_pack_0", 168 * 3600 * 1000L)
        }

        /**
         * checkNotNull throws when there is no sound context. The three loops are built from files
         * in dir, and usage is marked each time the group emits its start signal.
         */
        fun create(landscapeContext: LandscapeContext, dir: FilePath): OceanLoops {
            val soundContext = checkNotNull(landscapeContext.soundContext)
            val soundPool = SoundPoolProvider.getPool(soundContext)
            val res = OceanLoops(soundPool, dir, arrayOf(
                soundPool.createLoop(dir.path + "/ocean1.ogg"),
                soundPool.createLoop(dir.path + "/ocean2.ogg"),
                soundPool.createLoop(dir.path + "/ocean3.ogg")
            ))
            res.onStartSignal.subscribe { markSoundUsage() }
            return res
        }

        fun createSoundPack(): ZipDownloadTask {
            val dirUrl = AppdataServer.SERVER_URL + "/water"
            return ZipDownloadTask("ocean_sound_pack", 0, dirUrl, "appdata/water")
        }

        /**
         * createDownloadTask and createLoadTask only delegate to createSoundPack and create.
         */
        fun createDownloadTask(): ZipDownloadTask = createSoundPack()

        fun createLoadTask(landscapeContext: LandscapeContext, dir: FilePath): OceanLoops = create(landscapeContext, dir)
    }

    class OceanLoops(pool: SoundPool, dir: FilePath, val loops: Array<SoundLoop>) : LoopGroup(pool, dir, loops)
}
