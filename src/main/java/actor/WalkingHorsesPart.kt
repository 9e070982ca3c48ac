/*
 * Keeps up to two animated walking horses on a landscape, each drawn from a movie-clip source for
 * role 0 or role 1. doInit creates one texture atlas task per role. requestSource runs or reuses
 * that task, turns the atlas into a source with HorseActor.createSource and caches it in
 * horseSources, and movieClips holds the sources this part uses while attached. On attach one
 * horse walks in, and horseTimer, armed and stopped by updateTicker, adds more horses later. Each
 * horse part acquires clips from its role's source and releases them when it is removed, and a
 * change to winter removes every horse.
 */
package actor

import app.common.DebugFlags
import app.common.Log2
import app.state.Devices
import app.diagnostics.CrashReporter
import app.horse.HorseActor
import observable.LandscapeContextDelta
import app.random.RandomUtil
import random.RandomSource
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.MovieClipVectorSource
import rs.lib.mp.pixi.MovieClip as MovieClipData
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.NoopTask
import rs.lib.mp.task.Task
import app.sound.DelayTimer
import yo.lib.mp.gl.landscape.core.LandscapePart

class WalkingHorsesPart(name: String, altName: String? = null) : LandscapePart(name, altName), HorseHost {

    /**
     * Areas horses may walk in. They must be set before attach, because createHorse and
     * updateTicker read them, and a lateinit read before assignment throws.
     */
    lateinit var areas: ArrayList<CropParams>

    /**
     * Counts role 1 horses created. While it is not exactly 1 and a role 1 source exists,
     * createHorse forces role 1.
     */
    private var marfaSpawnCount: Int = 0

    /**
     * Counts role 0 horses created. A value of 2 selects the second-horse name and color in
     * createHorse.
     */
    private var milliePlacedCount: Int = 0

    private var rolesLoadedCount: Int = 0

    private lateinit var rolesLoadedTask: NoopTask

    private lateinit var horseAtlasTasks: Array<TextureAtlasLoadTask?>

    private lateinit var horseSources: Array<MovieClipVectorSource?>

    var scale: Float = 1f

    /**
     * requestSource calls this once per role that has an atlas task, even with a null source. The
     * second call finishes rolesLoadedTask.
     */
    private val roleLoadedCallback = object : MovieClipVectorSource.Listener {
        override fun onDispose(source: MovieClipVectorSource?) {
            rolesLoadedCount += 1
            if (rolesLoadedCount == 2) {
                rolesLoadedTask.done()
            }
        }
    }

    /**
     * The sources this part draws from, indexed by role. A null slot means that role cannot be
     * spawned yet.
     */
    private var movieClips = arrayOfNulls<MovieClipVectorSource>(2)

    /**
     * The role whose source is awaited from the delayed preload, or -1 when none is pending.
     */
    private var myRoleToPreload: Int = -1

    /**
     * Started only in doAttach when the role 0 source is missing. Its tick requests the source for
     * the pending role.
     */
    private val preloadTimer: DelayTimer = DelayTimer(1000, 1)

    private val preloadTickListener = object : EventListener<Event> {
        override fun onEvent(e: Event?) {
            if (myRoleToPreload == -1) {
                Log2.logSevere("WalkingHorsesPart.tickIgnitePreload(), myRoleToPreload is -1, skipped")
                return
            }
            requestSource(myRoleToPreload, vectorSourceReadyCallback)
        }
    }

    /**
     * Stores the delivered source in the pending role's slot and clears the pending role. Outside
     * winter it then rechecks the spawn timer. Nothing happens once detached or when the atlas
     * failed.
     */
    private val vectorSourceReadyCallback = object : MovieClipVectorSource.Listener {
        override fun onDispose(source: MovieClipVectorSource?) {
            if (!isAttached) return
            if (source == null) return
            if (myRoleToPreload == -1) {
                Log2.logSevere("WalkingHorsesPart.onMovieClipVectorSourceReady(), myRoleToPreload = -1, skipped")
                return
            }
            movieClips[myRoleToPreload] = source
            myRoleToPreload = -1
            if (!hasNonWinterSeason()) {
                return
            }
            updateTicker()
        }
    }

    /**
     * Each tick runs attachListener, which adds one horse and re-arms the timer through
     * updateTicker.
     */
    private val horseTimer: DelayTimer = DelayTimer(1000, 1)

    private val attachListener = object : EventListener<Event> {
        override fun onEvent(event: Event?) {
            if (DebugFlags.reportErrors) return
            addHorse()
            updateTicker()
        }

    }

    init {
        // createHorsePart copies this value to every horse part.
        distance = 1000f
    }


    private fun addHorse() {
        createHorse().walkIn()
    }

    /**
     * Keeps horseTimer running only while playing, outside winter, with a source, and with fewer
     * horses than maxCount. Example: a role 0 source with two areas gives maxCount 2. A single
     * area whose enabled differs from locked gives maxCount 1. The first horse is scheduled after
     * 1000 ms. Later horses wait a random 10–60 s, so a draw of 23.4 gives 23400 ms.
     */
    private fun updateTicker() {
        // check requirements
        var maxCount = 1
        if (movieClips[0] != null) {
            maxCount++
            if (areas.size == 1) {
                if (areas[0].enabled != areas[0].locked) {
                    maxCount--
                }
            }
        }
        val required =
            isPlay && hasSources() && hasNonWinterSeason() && children.size < maxCount
        // When the timer already matches the requirement, the method returns without change, so a
        // running countdown is not restarted.
        if (required == horseTimer.isRunning()) return
        if (required == false) {
            horseTimer.stop()
            return
        }
        var delay: Long = 1000
        if (children.size > 0) {
            delay = (RandomUtil.randomBetween(10f, 60f) * 1000f).toLong()
        }
        if (DebugFlags.reportErrors) return
        horseTimer.setDelay(delay)
        horseTimer.reset()
        horseTimer.start()
    }

    /**
     * When there are at least two areas and the random pick equals the first horse's area, the
     * pick moves to index 1, or to index 0 if that was the excluded one.
     */
    private fun createHorse(): WalkingHorsePart {
        val exclude = if (children.size != 0) (children[0] as WalkingHorsePart).area else null
        val areaIndex = RandomUtil.randomInt(0, areas.size - 1)
        var area = areas.get(areaIndex)
        if (exclude != null && area === exclude && areas.size > 1) {
            area = areas.get(if (areaIndex == 0) 1 else 0)
        }
        val hasMarfa = movieClips[0] != null
        val hasMillie = movieClips[1] != null
        // True when a role 1 source exists and the role 1 count is anything other than 1, for
        // example 0 at the start.
        val needToSpawnMarfa = marfaSpawnCount != 1 && hasMillie
        // role 0 wins a coin flip, or always when the role 1 horse is not due
        var horseType = if (hasMarfa && (RandomSource.Random.nextFloat() >= 0.5f || !needToSpawnMarfa)) {
            milliePlacedCount++
            0
        }
        else
        {
            marfaSpawnCount++
            1
        }
        // Adding the part makes it count in children.size, which updateTicker and the area
        // exclusion use.
        val part = createHorsePart(horseType, area)
        add(part)
        // For role 0, later checks override earlier ones. A second role 0 horse becomes Franky, a
        // 5% draw gives Oilly, and a weekend gives Billy, or Washy for the second horse. Example:
        // the second role 0 horse on a weekend ends as Washy with 0xedbe8a.
        var color = 0xffffff
        when (horseType) {
            0 -> {
                // Millie
                part.setHorseName("Millie")
                if (milliePlacedCount == 2) {
                    part.setHorseName("Franky")
                    color = 0xe5e4e4
                }
                if (RandomSource.Random.nextFloat() < 0.05f) {
                    part.setHorseName("Oilly")
                    color = 0x555555
                }
                if (context.day.isWeekend()) {
                    part.setHorseName("Billy")
                    color = 0xbf9260
                    if (milliePlacedCount == 2) {
                        part.setHorseName("Washy")
                        color = 0xedbe8a
                    }
                }
            }
            1 -> {
                // Marfa
                part.setHorseName("Marfa")
            }
        }
        part.setColor(color)
        return part
    }

    private fun hasNonWinterSeason(): Boolean = context.day.seasonId != "winter"

    private fun hasSources() = movieClips[0] != null || movieClips[1] != null

    /**
     * Tasks are only created here, with priority 2 and prefix index 3 at 240 dpi or more,
     * otherwise -1. requestSource starts them. Slot 1 loads the cow atlas path.
     */
    private fun createAtlasTasks() {
        val atlasPrefixIndex = if (Devices.dpi >= 240) 3 else -1
        horseAtlasTasks = arrayOfNulls(2)
        horseSources = arrayOfNulls(2)
        val priority = 2
        val horseTask =
            TextureAtlasLoadTask(renderer, "landscape/share/animal/horse", priority).apply {
                prefixIndex = atlasPrefixIndex
            }
        horseAtlasTasks[0] = horseTask
        val cowTask =
            TextureAtlasLoadTask(renderer, "landscape/share/animal/cow", priority).apply {
                prefixIndex = atlasPrefixIndex
            }
        horseAtlasTasks[1] = cowTask
    }

    /**
     * Runs after a season change. Winter clears all horses, and updateTicker then stops or re-arms
     * the timer.
     */
    private fun totalUpdate() {
        if (!hasNonWinterSeason()) {
            removeAllHorses()
        }
        updateTicker()
    }

    /**
     * One horse walks in, whatever the number of areas.
     */
    private fun addInitialHorse() {
        val enabledCount = if (movieClips[0] != null) areas.size else 0
        val initialCount = 1
        for (i in 0 until initialCount) {
            createHorse().walkIn()
        }
    }

    /**
     * Takes the last child each time, releases its role's source and disposes it. The loop ends
     * only because dispose takes the part out of children.
     */
    private fun removeAllHorses() {
        if (!hasSources()) return
        while (children.size != 0) {
            val part = children.get(children.size - 1) as WalkingHorsePart
            val role = part.horse.role
            // Throws if the source for this horse's role has gone.
            val source = checkNotNull(movieClips[role])
            source.release()
            part.dispose()
        }
    }

    /**
     * Unlike timer horses, this one appears at a random spot and idles instead of walking in.
     */
    private fun spawnHorseWithEffects() {
        val horsePart = createHorse()
        horsePart.placeRandomly()
        horsePart.startIdle()
    }

    /**
     * Takes any sources already cached. If role 0 has none, it schedules a delayed load of a
     * random role. Outside winter, with a source present, one horse is added. The timer listener
     * is registered before updateTicker can start the timer.
     */
    override fun doAttach() {
        val roleToPreload = if (RandomSource.Random.nextFloat() < 0.5f) 0 else 1
        movieClips[0] = getHorseSource(0)
        movieClips[1] = getHorseSource(1)
        // preload source
        if (movieClips[0] == null) {
            if (roleToPreload == -1) {
                CrashReporter.report(IllegalStateException("role is -1"))
            }
            myRoleToPreload = roleToPreload
            preloadTimer.onTick.add(preloadTickListener)
            preloadTimer.start()
        }
        if (hasNonWinterSeason()) {
            if (hasSources()) {
                if (!DebugFlags.reportErrors) {
                    addInitialHorse()
                }
            }
        }
        horseTimer.onTick.add(attachListener)
        updateTicker()
    }

    /**
     * Returns null unless one of the debug flags is set. Otherwise it requests both roles and
     * returns a task that completes when both callbacks have arrived.
     */
    override fun doCreatePreloadTask(): Task? {
        if (!DebugFlags.reportErrors && !DebugFlags.sessionStarted) {
            return null
        }
        rolesLoadedTask = NoopTask()
        requestSource(0, roleLoadedCallback)
        requestSource(1, roleLoadedCallback)
        return rolesLoadedTask
    }

    /**
     * Horses are released and disposed, and both timers are stopped and unhooked. Loaded sources
     * stay cached in horseSources for a later attach.
     */
    override fun doDetach() {
        removeAllHorses()
        preloadTimer.onTick.remove(preloadTickListener)
        preloadTimer.stop()
        horseTimer.onTick.remove(attachListener)
        horseTimer.stop()
    }

    /**
     * Relies on doInit having created the task arrays. Unfinished loads are cancelled, loaded
     * atlases are disposed, and then both cached sources are disposed.
     */
    override fun doDispose() {
        val horseTask = horseAtlasTasks[0]
        if (horseTask != null) {
            if (!horseTask.isFinished()) {
                horseTask.cancel()
            }
            if (horseTask.isSuccess()) {
                horseTask.atlas.dispose()
            }
        }
        val cowTask = horseAtlasTasks[1]
        if (cowTask != null) {
            if (!cowTask.isFinished()) {
                cowTask.cancel()
            }
            if (cowTask.isSuccess()) {
                cowTask.atlas.dispose()
            }
        }
        horseSources[0]?.dispose()
        horseSources[1]?.dispose()
    }

    /**
     * Reacts only to a full update or a season change, and only once some source exists.
     */
    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (!hasSources()) return
        if (!delta.all && !delta.seasonChanged) return
        totalUpdate()
    }

    override fun doPlay(play: Boolean) {
        if (play) horseTimer.start() else horseTimer.stop()
        if (play) {
            updateTicker()
        }
    }

    override fun doSpecialEvent(event: String): Boolean {
        if ("q" == event) {
            spawnHorseWithEffects()
            return true
        }
        return false
    }

    /**
     * Throws when neither source exists, or when the requested role's source is null. The texture
     * dpi rescales the part. Example: a density scale ratio of 2 with this.scale 1 gives a part
     * scale of 0.5.
     */
    fun createHorsePart(horseType: Int, area: CropParams): WalkingHorsePart {
        if (!hasSources()) {
            throw IllegalStateException("WalkingHorsesPart.addHorsePart(), source missing, skipped")
        }
        var source: MovieClipVectorSource = checkNotNull(movieClips[horseType])
        val clips: Array<MovieClipData> = source.acquire()
        // The index is read before the part is added, so the first horse is named horse1.
        val index = children.size
        val part = WalkingHorsePart(this, area, horseType, clips, "horse" + (index + 1))
        part.distance = distance
        var scale = 1f
        var defaultDpi = clips[0].subTextures[0].texture.dpiId
        if (defaultDpi != -1) {
            scale = ScreenDensity.INSTANCE.getScale(defaultDpi) / ScreenDensity.INSTANCE.getScale(1)
        }
        val horse = part.horse
        part.setScale(this.scale / scale)
        horse.worldY = area.panY * vectorScale
        area.actor
        return part
    }

    /** A horse that walked out of its area goes, and the next one is scheduled. */
    override fun reportHorse(part: WalkingHorsePart) = removeHorsePart(part)

    /**
     * Releases the role's source before disposing the part. updateTicker may then arm the timer
     * for the next horse.
     */
    fun removeHorsePart(part: WalkingHorsePart) {
        movieClips[part.horse.role]?.release()
        part.dispose()
        updateTicker()
    }

    /**
     * A cached source calls back at once. A missing task never calls back. An unfinished task gets
     * a one-shot finish listener and is started if idle. A finished task loads straight away.
     */
    fun requestSource(role: Int, callback: MovieClipVectorSource.Listener) {
        if (horseSources[role] != null) {
            callback.onDispose(horseSources[role])
            return
        }
        val atlasTask = horseAtlasTasks.get(role)
        if (atlasTask == null) return
        if (!atlasTask.isFinished()) {
            atlasTask.onFinishSignal.add(object : EventListener<Event> {
                override fun onEvent(event: Event?) {
                    atlasTask.onFinishSignal.remove(this)
                    loadFromAtlas(role, atlasTask, callback)
                }
            })
            if (!atlasTask.isRunning()) {
                atlasTask.start()
            }
        } else {
            loadFromAtlas(role, atlasTask, callback)
        }
    }

    /**
     * A null atlas passes null to the callback. Otherwise the new source replaces the role's
     * cached one before the callback runs.
     */
    private fun loadFromAtlas(role: Int, atlasTask: TextureAtlasLoadTask, callback: MovieClipVectorSource.Listener) {
        atlasTask.requestAtlas(object : TextureAtlasLoadTask.AtlasCallback {
            override fun onAtlasLoaded(atlas: TextureAtlas?) {
                if (atlas == null) {
                    callback.onDispose(null)
                    return
                }
                horseSources[role] = HorseActor.createSource(role, atlas)
                callback.onDispose(horseSources[role])
            }
        })
    }

    override fun doInit() {
        createAtlasTasks()
    }

    /**
     * Returns the cached source for the role, or null before its atlas has loaded.
     */
    fun getHorseSource(role: Int): MovieClipVectorSource? {
        return horseSources[role]
    }

    companion object {
    }

}
