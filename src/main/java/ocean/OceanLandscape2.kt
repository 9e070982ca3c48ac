/*
 * Keeps a sea landscape populated with vessels and jumping animals, spawning each kind on its own
 * schedule held in nextSpawn and removing everything when detached. doAfterAttach fills nextSpawn,
 * derives scale from the vessel table, seeds the first vessels and animals, then registers the
 * tick and play-change listeners; update then spawns every kind whose time has come and
 * reschedules it. Spawn gaps come from each kind's speed value run through vesselSpeed or
 * animalSpeed, which react to sun elevation, and through scaledInterval, which uses scale. The
 * Titanic, iceberg, yellow submarine and warships are kept out of the regular schedule and are
 * spawned only by checkTitanic and the special events.
 */
package ocean

import astro.SunRiseSet
import app.common.App
import app.common.DebugFlags
import app.common.FloatRange
import app.common.Orientation
import app.diagnostics.CrashReporter
import app.belneto.WaterLayer
import kotlinx.serialization.json.JsonObject
import ocean.OceanAnimal.Companion.AnimalInfo
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.SpriteTree
import app.sound.TimeFormat
import app.landscape.ocean.BaseSeaLife
import app.landscape.ocean.BaseSeaLife.Companion.Placement
import app.landscape.ocean.BaseSeaLife.Companion.Info
import app.landscape.ocean.DuckLife
import app.landscape.ocean.SmallFishLife
import app.landscape.ocean.VesselLife
import vessel.WarShipLife
import app.landscape.ocean.WhaleLife
import vessel.YellowSubmarineLife
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.SpriteTreeDownloadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataServer
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

class OceanLandscape2(water: WaterLayer) : LandscapePart("life") {
    /**
     * Must be set before attach; doAfterAttach reports and stops early when it is not, and
     * doDispose disposes it only when it is.
     */
    lateinit var spriteTree: SpriteTree
    /**
     * Time of the last tick seen while not playing; onTick compares it with the current time to
     * detect a long pause.
     */
    private var idleSince = 0L
    val water = water
    /**
     * Multiplier from doAfterAttach that scaledInterval applies to every vessel's spawn rate; it
     * stays 1 until the first attach.
     */
    private var scale = 1f
    /**
     * Kept so that doDetach can remove the same listener objects it added.
     */
    private var tickListener: Tick30Reference? = null
    private var playChangeListener: PlayChangeReference? = null

    init {
        // Preload wait limit in milliseconds.
        preloadTaskTimeoutMs = 2000
    }

    /**
     * Returns the animal's spawn gap in seconds, not a motion speed: update and doAfterAttach
     * multiply it by 1000 to get milliseconds.
     */
    private fun animalSpeed(name: String, info: AnimalInfo): Float {
        var f = info.speed
        // 0.017453292 converts degrees to radians, so this is the sine of the sun's elevation.
        val sin = sin((view.context.momentModel.astro.sunMoonState.sunPosition.elevation * 0.017453292f).toDouble())
        // Sine in [0, 0.25) means the sun is up by less than about 14.5 degrees; only then is the
        // dolphin gap halved, e.g. 120 s becomes 60 s, so dolphins come twice as often.
        if (sin >= 0 && sin < 0.25) {
            if (name == "Dolphin") {
                f *= 0.5f
            }
        }
        return f
    }

    /**
     * Gives the speed value that scaledInterval turns into a gap between vessels of this name; a
     * larger value means a longer gap.
     */
    private fun vesselSpeed(name: String, info: Info): Float {
        var f = info.speed
        if (isSailingVessel(name)) {
            // Sailing vessels (Yacht, Sailing, Pirate prefixes) first pass through
            // DuckLife.adjust.
            f = DuckLife.adjust(view.context, f)
        }
        val ratio = sin((view.context.momentModel.astro.sunMoonState.sunPosition.elevation * 0.017453292f).toDouble())
        // Sun below the horizon: sailing vessels and speedboats get four times the value, e.g. a
        // yacht's 360 becomes 1440 before any scaling, so they become rarer at night.
        if (ratio < 0.0) {
            if (isSailingVessel(name) || isSpeedboat(name)) {
                f *= 4
            }
        }
        return f
    }

    /**
     * Listener body for ticks; while not playing it only records the time, so idleSince marks the
     * last paused tick.
     */
    internal fun onTick(event: Any?) {
        if (view.landscape.isPlay()) {
            val now = App.now()
            // after a long pause the vessels are spawned from scratch
            if (now - this.idleSince > 600_000) {
                this.container.removeChildren()
                this.spawnInitialVessels(now)
            }
        } else {
            this.idleSince = App.now()
        }

    }

    /**
     * Decides whether to launch the Titanic with its iceberg from the pier, keeping the last
     * launch time in the landscape's custom JSON so that it runs at most once per two days.
     */
    private fun checkTitanic() {
        val location = checkNotNull(context.getLocation().info)
        val landscapeInfo = landscape.landscapeInfo
        val cj = landscapeInfo.customJson
        val titanicTimestamp = JsonUtil.getLong(cj, "titanicTimestamp", 0)
        val tz = location.timeZone
        val now = TimeFormat.getLocalNow(tz)
        // 1000 * 60 * 60 * 24 * 2 = 172,800,000 ms, two days since the stored local timestamp; a
        // missing key reads as 0 and never blocks.
        if (titanicTimestamp > 0 && now - titanicTimestamp < 1000 * 60 * 60 * 24 * 2) {
            return
        }
        // The timestamp is put into a copy of the JSON, and that copy is saved only inside the two
        // spawn branches below.
        val map = JsonUtil.toMutableMap(cj)
        JsonUtil.setLong(map, "titanicTimestamp", now)
        val m = TimeFormat.getStartOfDay(now)
        val m2 = TimeFormat.localToGmt(m, tz)
        val dayOfWeek = TimeFormat.getDayOfWeek(m)
        // First window: a day whose dayOfWeek is 2, before its sunrise; the rise time is added to
        // the local start of day m.
        if (dayOfWeek == 2 && now < m + SunRiseSet(location.earthPosition, m2, tz, "sunRiseSet").getRiseTime()) {
            // The launch is recorded even when the context is inactive and nothing is spawned.
            if (context.isActive()) {
                spawnTitanicAndIceberg(true)
            }
            landscapeInfo.customJson = JsonObject(map)
            landscapeInfo.apply()
            return
        }
        // Start of the nearest day on or after today whose dayOfWeek is 1: today with dayOfWeek 1
        // adds 0 days, dayOfWeek 3 adds (8 - 3) % 7 = 5 days, dayOfWeek 2 adds 6.
        val m3 = m + ((8 - dayOfWeek) % 7) * 24 * 60 * 60 * 1000
        val m4 = TimeFormat.localToGmt(
            m3,
            tz
        )
        // Second window: more than 30 minutes after sunset on that day; m3 lies at or after the
        // start of today, so a later day's m3 only passes when now is already past it.
        if (now > m3 + SunRiseSet(location.earthPosition, m4, tz, "sunRiseSet").getSetTime() + 30 * 60 * 1000) {
            if (context.isActive()) {
                spawnTitanicAndIceberg(true)
            }
            landscapeInfo.customJson = JsonObject(map)
            landscapeInfo.apply()
        }
    }

    /**
     * Places an inactive ContainerShip3 at 89% of the renderer width, converted from screen to
     * container coordinates; the same point object receives the result.
     */
    private fun spawnContainerShip(worldZ: Float, activate: Boolean) {
        val name = "ContainerShip3"
        val info = VESSEL_INFO[name] as Info
        val life = SmallFishLife(this, name, info)
        life.direction = 1
        life.worldZ = worldZ
        val p =
            PointF2(context.renderer.width * 0.89f, 0f)
        life.screenX = container.globalToLocal(p, p).x
        container.addChild(life)
        if (activate) {
            life.activate()
        }
    }

    /**
     * Adds one animal, or for a dolphin a pod of three, unless the wind vetoes it; update advances
     * the schedule even when this returns early.
     */
    private fun spawnAnimal(name: String, info: AnimalInfo) {
        val wind = context.weather.wind
        // Dolphins are skipped above wind speed 13 and whale tails above 16; the two other kinds
        // ignore wind.
        if (wind.speed.value > 13 && name == "Dolphin") {
            return
        }
        if (wind.speed.value > 16 && name == "WhaleTail") {
            return
        }
        val animal = OceanAnimal(this, name, info)
        animal.updateScreenX()
        container.addChild(animal)
        animal.jump()
        if (name != "Dolphin") return
        val x = animal.screenX
        val worldZ = animal.worldZ
        val direction = animal.direction
        var delay = 0L
        // Two followers come with growing delays: each step adds 400 to 1399 ms, so the second
        // dolphin appears after 400 to 1399 ms and the third after 800 to 2798 ms.
        for (i in 0..1) {
            delay += 400L + Random.nextLong(1000L)
            landscape.threadController.postDelayed(
                {
                    // The delayed callback can run after dispose or detach, so it checks both
                    // before touching the container; a missing parent is reported to the crash
                    // reporter rather than thrown.
                    if (isDisposed) return@postDelayed
                    if (parent == null) {
                        CrashReporter.addInfo("isAttached", isAttached)
                        CrashReporter.report(IllegalStateException("parent is null"))
                        return@postDelayed
                    }
                    val animal = OceanAnimal(this, name, info)
                    animal.direction = direction
                    // Followers share the first dolphin's direction and are placed near its screen
                    // x and worldZ.
                    animal.placeNear(x, worldZ, 0.2f)
                    container.addChild(animal)
                    animal.jump()
                },
                /* delay= */ delay
            )
        }
    }

    /**
     * Places an inactive Yacht4 at 39% of the renderer width, with direction 2, the opposite
     * setting to the container ship's 1.
     */
    private fun spawnYacht(worldZ: Float, activate: Boolean) {
        val name = "Yacht4"
        val info = VESSEL_INFO[name] as Info
        val life = DuckLife(this, name, info)
        life.direction = 2
        life.worldZ = worldZ
        val p =
            PointF2(context.renderer.width * 0.39f, 0f)
        life.screenX = container.globalToLocal(p, p).x
        container.addChild(life)
        if (activate) {
            life.activate()
        }
    }

    /**
     * Creates a vessel, places it by spawnMode, adds it to the container and, when activated,
     * writes the next spawn time for its name; returns null only when checkLimit is on and the
     * name is special.
     */
    private fun spawnVessel(
        name: String,
        info: Info,
        spawnMode: Placement,
        now: Long,
        checkLimit: Boolean = true,
        activate: Boolean = true
    ): BaseSeaLife? {
        if (checkLimit && isSpecialVessel(name)) return null
        // The branches are checked in order, so names are matched by their exact special names
        // first and by prefix after; Iceberg and the cargo, boat and ferry kinds fall to
        // SmallFishLife.
        val vessel = when {
            name == "Titanic" -> VesselLife(this, name, info)
            name == "YellowSubmarine" -> YellowSubmarineLife(this, name, info)
            isSpeedboat(name) -> {
                // Each speedboat gets a random factor in [0.8, 1.2) times 300, i.e. 240 to 360,
                // passed to info.scaleRate on the table's shared Info.
                info.scaleRate(((Random.nextFloat() - 0.5f) * 0.4f + 1f) * 300f)
                WhaleLife(
                    this,
                    name,
                    info
                )
            }

            isSailingVessel(name) -> DuckLife(this, name, info)
            isWarShip(name) -> WarShipLife(this, name, info)
            else -> SmallFishLife(this, name, info)
        }
        vessel.placeByMode(spawnMode)
        container.addChild(vessel)

        if (activate) {
            vessel.activate()

            // compute next spawn time accounting for random scaling of the interval
            val vesselSize = vessel.size
            // Random factor in [0.75, 1.25) applied to the gap below.
            val randomScale = 1 + (Random.nextFloat() - 0.5f) * 2 * 0.25f
            if (spawnMode != Placement.OFFSCREEN_DELAYED
                && spawnMode != Placement.OFFSCREEN_LANDSCAPE
                && spawnMode != Placement.OFFSCREEN_INSTANT
            ) {
                // On-screen placements time the next spawn from App.now(), with the vessel's size
                // cut by (1 - depth); e.g. size 10, depth 0.5 and gap 20 give 25 s, then 25,000 ms
                // times the random factor.
                val gap = scaledInterval(vesselSpeed(name, info), vesselSize)
                val interval = vesselSize * (1 - vessel.getDepth()) + gap
                nextSpawn[name] = App.now() + (interval * 1000 * randomScale).toLong()
            } else {
                // Off-screen placements count the full size plus the gap from the caller's now,
                // e.g. size 10 and gap 20 give 30,000 ms times the random factor.
                val interval = vesselSize + scaledInterval(vesselSpeed(name, info), vesselSize)
                nextSpawn[name] = now + (interval * 1000 * randomScale).toLong()
            }
        }
        return vessel
    }

    /**
     * The steps run in this order because update reads every nextSpawn entry through checkNotNull,
     * and spawnInitialVessels needs scale already set.
     */
    override fun doAfterAttach() {
        if (DebugFlags.oceanDisabled) return
        if (!::spriteTree.isInitialized) {
            CrashReporter.report(
                IllegalStateException("spriteTree is not initialized, see the log and remove this error if spriteTree load failed")
            )
            return
        }

        // 1) Initialize nextSpawn for all vessels and animals
        for (name in VESSEL_INFO.keys) {
            // Zero means due at once; special vessels keep it, but spawnVessel refuses them in
            // update, so they never spawn from there.
            nextSpawn[name] = 0
        }
        for (name in ANIMAL_INFO.keys) {
            nextSpawn[name] = 0
        }

        // 2) scale the spawn intervals to the desired average rate
        var rateSum = 0f
        for ((name, info) in VESSEL_INFO) {
            if (isSpecialVessel(name)) continue
            // The value from BaseSeaLife.calcSpeed is called length here and in
            // spawnInitialVessels.
            val length = BaseSeaLife.calcSpeed(view, info)
            // length / (speed + length) is a vessel's unscaled rate; scaledInterval makes the
            // scaled rate scale times this.
            rateSum += length / (vesselSpeed(name, info) + length)
        }
        // The sum is divided by 7 whatever the number of regular vessels; e.g. a sum of 1.4 gives
        // a mean of 0.2 and scale = 0.319 / 0.2 = 1.595.
        val meanRate = rateSum / 7f
        val desiredRate = 0.319f
        scale = desiredRate / meanRate

        val now = App.now()
        spawnInitialVessels(now)
        checkTitanic()
        // Only in the first two openings of the landscape does an active Yacht4 appear at worldZ
        // 800.
        if (landscape.landscapeInfo.openCounter <= 2) {
            spawnYacht(800f, true)
        }

        // 3) initial animal spawn
        for ((name, info) in ANIMAL_INFO) {
            // Each animal's first appearance falls at a uniform random point within one gap, e.g.
            // 0 to 120 s for the dolphin in daylight.
            val interval = animalSpeed(name, info) * 1000 * Random.nextFloat()
            nextSpawn[name] = interval.toLong() + now
        }

        // 4) register listeners
        tickListener = Tick30Reference(this).also { context.ticker.onTick.add(it) }
        playChangeListener = PlayChangeReference(this).also { view.landscape.onPlayChange.add(it) }
    }

    /**
     * Builds the download of the ocean "sprites" resource, marking it as used for 604,800,000 ms
     * (seven days) first.
     */
    override fun doCreatePreloadTask(): SpriteTreeDownloadTask {
        val landscapeServerRoot = AppdataServer.LANDSCAPE_ROOT_URL + "/ocean"
        val landscapeLocalRoot = "appdata/landscape/" + "ocean"
        YoModel.appdataRepo.markFileUsage(
            AppdataServer.buildRelativePathForLandscapeResource("ocean" + "/" + "sprites"),
            604800000L
        )
        return SpriteTreeDownloadTask(
            landscape,
            "sprites",
            0,
            landscapeServerRoot,
            landscapeLocalRoot
        ).apply {
            val ctx = this@OceanLandscape2
            // Two retries and a 12-second timeout; when the task starts, the landscape tracks it,
            // and ServerTaskCallback handles its finish.
            retryCount = 2
            setTimeoutSec(12)
            onStartSignal.addListener(object : EventListener<Event> {
                override fun onEvent(event: Event?) {
                    ctx.landscape.trackTask(this@apply)
                }
            })
            this.setOnFinishCallbackFun(ServerTaskCallback(this, ctx))
        }
    }

    /**
     * Mirrors the listener step of doAfterAttach, then drops every sea life still on screen.
     */
    override fun doDetach() {
        // unregister listeners
        tickListener?.let { context.ticker.onTick.remove(it) }
        playChangeListener?.let { view.landscape.onPlayChange.remove(it) }
        container.removeChildren()
    }

    override fun doDispose() {
        if (::spriteTree.isInitialized) {
            spriteTree.dispose()
        }
    }

    /**
     * Debug hooks: "q" spawns a random animal, "titanic" launches the Titanic and iceberg at the
     * nearer range, "yellowSubmarine" sends the submarine; true means the name was handled.
     */
    override fun doSpecialEvent(name: String): Boolean {
        if (name == null) return false
        when (name) {
            "q" -> {
                spawnRandomAnimal()
                return true
            }

            "titanic" -> {
                spawnTitanicAndIceberg(false)
                return true
            }

            "yellowSubmarine" -> {
                spawnYellowSubmarine()
                return true
            }

            else -> return false
        }
    }

    /**
     * The "day" track adds the yacht and container ship without activating them.
     */
    fun onTrackChanged(trackId: String) {
        if (trackId == "day") {
            spawnYacht(500f, false)
            spawnContainerShip(2000f, false)
        }
    }

    /**
     * Spawns the initial set of vessels at [now] time for every vessel type except special ones,
     * and schedules the next spawn for the types that were not spawned.
     * Returns number of objects that have been spawned.
     */
    fun spawnInitialVessels(now: Long): Int {
        // Each regular vessel either appears at once with probability rate, or is scheduled within
        // a random part of its gap; e.g. length 10 and interval 30 give rate 0.25.
        var spawned = 0
        for ((name, info) in VESSEL_INFO) {
            if (isSpecialVessel(name)) continue
            val length = BaseSeaLife.calcSpeed(view, info)
            val interval = scaledInterval(vesselSpeed(name, info), length)
            val rate = length / (length + interval)
            val rate2 = min(rate, 1f)
            // This draw only sets the scheduled delay; the spawn test below draws its own number.
            val randomFloat = Random.nextFloat()
            if (rate2 > 1f) {

                val count = rate2.roundToInt()
                for (i in 0..<count) {
                    spawnVessel(
                        name,
                        info,
                        Placement.LANDSCAPE,
                        now
                    )
                    spawned++
                }

            } else if (Random.nextFloat() < rate2) {
                spawnVessel(
                    name,
                    info,
                    Placement.LANDSCAPE,
                    now
                )
                spawned++
            } else {
                // Seconds to milliseconds, so an interval of 30 with randomFloat 0.5 schedules the
                // vessel 15,000 ms after now.
                val nextSpawnInterval = interval * 1000 * randomFloat
                this.nextSpawn[name] = now + nextSpawnInterval.toLong()
            }
        }
        return spawned
    }

    /**
     * Same two vessels as the "day" track, followed by the dolphin intro.
     */
    fun spawnDayObjects() {
        spawnYacht(500f, false)
        spawnContainerShip(2000f, false)
        runDolphinIntro()
    }

    /**
     * Shows one large dolphin jump at 70% of the screen width, stepping the script and the water
     * by hand so it plays without waiting for ticks.
     */
    fun runDolphinIntro() {
        val animalName = "Dolphin"
        val animalInfo = ANIMAL_INFO[animalName] as AnimalInfo
        val animal = OceanAnimal(this, animalName, animalInfo)
        val p =
            PointF2(context.renderer.width * 0.7f, 0f)
        animal.direction = 1
        animal.worldZ = 50f
        animal.screenX = container.globalToLocal(p, p).x
        animal.scaleFactor = 1.5f
        container.addChild(animal)
        animal.setPlaySimulation(true)
        val script = OceanAnimal.JumpAction(animal)
        animal.runScript(script)
        // The water clock starts at the current time and moves with the script, so 40 steps of 10
        // advance both by 400 and render each frame.
        water.timeOverride = App.now()
        for (i in 0..<40) {
            script.tick(10)
            water.timeOverride += 10
            water.render(renderer, renderer.transform)
        }
    }

    /**
     * Picks one of the four animals with equal odds; spawnAnimal may still skip it because of
     * wind.
     */
    fun spawnRandomAnimal() {
        val names = arrayOf<String>("Dolphin", "KillerWhale", "WhaleTail", "WhaleProfile")
        val name = names[Random.nextInt(names.size)]
        val info = checkNotNull(ANIMAL_INFO[name])
        spawnAnimal(name, info)
    }

    /**
     * The Titanic and iceberg share the same range, with the iceberg 0.1 further; startFromPier
     * picks 1800 (used by checkTitanic) or 750 (the debug event). These writes change the shared
     * table entries, so they carry into later spawns of these names.
     */
    fun spawnTitanicAndIceberg(startFromPier: Boolean) {
        val iceberg = checkNotNull(VESSEL_INFO["Iceberg"])
        val titanic = checkNotNull(VESSEL_INFO["Titanic"])
        if (startFromPier) {
            iceberg.range = FloatRange(1800.1f, 1800.1f)
            iceberg.scaleRate(300f)
            titanic.range = FloatRange(1800f, 1800f)
            titanic.scaleRate(600f)
        } else {
            iceberg.range = FloatRange(750.1f, 750.1f)
            iceberg.scaleRate(300f)
            titanic.range = FloatRange(750f, 750f)
            titanic.scaleRate(600f)
        }
        // checkLimit = false lets the special names through, so the result cannot be null; both
        // stay inactive until linked, which also keeps spawnVessel from touching their nextSpawn
        // entries.
        val iceberg2 = checkNotNull(
            spawnVessel(
                "Iceberg",
                iceberg,
                Placement.OFFSCREEN_INSTANT,
                context.ticker.delayTime,
                checkLimit = false,
                activate = false
            )
        )
        val titanic2 = checkNotNull(
            spawnVessel(
                "Titanic",
                titanic,
                Placement.OFFSCREEN_INSTANT,
                context.ticker.delayTime,
                checkLimit = false,
                activate = false
            )
        ) as VesselLife
        // The iceberg gets its rotation from the Titanic's direction, and neither is removed
        // automatically.
        iceberg2.direction = Orientation.toRotation(titanic2.direction)
        iceberg2.setSpawnMode(Placement.OFFSCREEN_INSTANT)
        titanic2.iceberg = iceberg2
        iceberg2.setAutoRemove(false)
        titanic2.setAutoRemove(false)
        iceberg2.activate()
        titanic2.activate()
    }

    /**
     * Bypasses the special-vessel check; being activated, it also sets its own nextSpawn entry,
     * which update still cannot act on because the name is special.
     */
    fun spawnYellowSubmarine() {
        val name = "YellowSubmarine"
        val info = checkNotNull(VESSEL_INFO[name])
        spawnVessel(
            name,
            info,
            Placement.OFFSCREEN_INSTANT,
            context.ticker.delayTime,
            checkLimit = false,
            activate = true
        )
    }

    /**
     * Next spawn time in milliseconds per vessel or animal name; update requires an entry for
     * every name in both tables.
     */
    private val nextSpawn: HashMap<String, Long> = HashMap()


    /**
     * Called on clock ticks to spawn the vessels and animals whose spawn time has come.
     */
    fun update(e: Event?) {
        // Regular vessels are spawned off-screen and rescheduled inside spawnVessel; special names
        // return null there and stay due.
        if (!isPlay) return
        val ticker = context.ticker
        for ((name, info) in VESSEL_INFO) {
            if (ticker.time >= checkNotNull(nextSpawn[name])) {
                spawnVessel(
                    name,
                    info,
                    Placement.OFFSCREEN_INSTANT,
                    ticker.time
                )
            }
        }
        for ((name, info) in ANIMAL_INFO) {
            if (ticker.time >= checkNotNull(nextSpawn[name])) {
                spawnAnimal(name, info)
                // Next animal in its gap times a factor in [0.75, 1.25), e.g. a killer whale's 360
                // s becomes 270 to 450 s.
                val interval = animalSpeed(name, info) * 1000 * (1 + (Random.nextFloat() - 0.5f) * 2 * 0.25f)
                nextSpawn[name] = ticker.time + interval.toLong()
            }
        }
    }

    /**
     * Interval until the next vessel, adjusted by [scale].
     */
    private fun scaledInterval(speed: Float, length: Float): Float {
        // Equals (speed + length) / scale - length; with scale 1 it returns speed, e.g. speed 360,
        // length 40 and scale 2 give 400 / 2 - 40 = 160.
        return ((speed + length) - length * scale) / scale
    }

    fun clear() {
        container.removeChildren()
    }

    /**
     * Puts the sea lives back to their start: the vessels are spawned from scratch, as after a
     * long pause.
     */
    fun reset() {
        clear()
        spawnInitialVessels(App.now())
    }

    fun onVesselDisposed(vessel: BaseSeaLife) {

    }

    companion object {
        /**
         * The first value of each entry is the gap in seconds read by animalSpeed.
         */
        private val ANIMAL_INFO = hashMapOf<String, AnimalInfo>(
            "Dolphin" to AnimalInfo(
                120f,
                FloatRange(50f, 300f),
                6,
                0.75f,
                1.0f,
                1.8f,
                FloatRange(0.5f, 1.6f),
                0.6f,
                1.0f
            ),
            "KillerWhale" to AnimalInfo(
                360f,
                FloatRange(50f, 300f),
                8,
                0.8f,
                1.0f,
                1.8f,
                FloatRange(0.3f, 1.2f),
                0.5f,
                1.75f
            ),
            "WhaleTail" to AnimalInfo(
                24f * 30,
                FloatRange(50f, 300f),
                8,
                2f,
                0.0f,
                0.5f,
                FloatRange(0.7f, 1.0f),
                1.0f,
                0.5f
            ),
            "WhaleProfile" to AnimalInfo(
                24f * 40,
                FloatRange(50f, 300f),
                20,
                2.5f,
                -0.5f,
                -1.5f,
                FloatRange(0.8f, 1.1f),
                1.0f,
                -2.6f
            ),
        )


        /**
         * Every name here gets a nextSpawn entry; the first Info argument is the speed value read
         * by vesselSpeed and the third is the range that spawnTitanicAndIceberg replaces.
         */
        private val VESSEL_INFO: HashMap<String, Info> = hashMapOf(
            "Speedboat1" to DinghyInfo(9, -0.1f),
            "Speedboat2" to SpeedboatInfo(15, -0.1f),
            "Speedboat3" to SpeedboatInfo(12, -0.1f),
            "Speedboat4" to DinghyInfo(8, -0.1f),
            "Speedboat5" to SpeedboatInfo(12, -0.03f),
            "Speedboat6" to SpeedboatInfo(14, -0.2f),
            "Speedboat7" to DinghyInfo(9, -0.1f),
            "Speedboat8" to SpeedboatInfo(15, -0.15f),
            "Speedboat9" to DinghyInfo(9, -0.15f),
            "Yacht1" to YachtInfo(14, -0.02f),
            "Yacht2" to YachtInfo(15, -0.05f),
            "Yacht3" to YachtInfo(10, -0.06f),
            "Yacht4" to YachtInfo(15, -0.05f),
            "Yacht5" to YachtInfo(14, -0.09f),
            "Yacht6" to YachtInfo(14, 0f),
            "Yacht7" to YachtInfo(14, -0.02f),
            "SailingShip1" to YachtInfo(cullingScale = 38, -0.05f),
            "SailingShip2" to YachtInfo(cullingScale = 35, -0.05f),
            "PirateShip1" to Info(
                10200f,
                24f,
                FloatRange(400f, 1000f),
                0f,
                35,
                0,
                -0.05f
            ),
            "Boat1" to BoatInfo(240f, 60f, 18, -0.05f),
            "Boat2" to BoatInfo(240f, 62f, 19, -0.05f),
            "Boat3" to BoatInfo(240f, 64f, 20, -0.05f),
            "Tugboat1" to BoatInfo(240f, 64f, 23, -0f),
            "YellowSubmarine" to Info(
                0f,
                150f,
                FloatRange(200f, 200f),
                0f,
                16,
                50,
                -0.2f
            ),
            "Carrier1" to CargoShipInfo(360f, 100f, 100, -0.03f),
            "Carrier2" to CargoShipInfo(360f, 100f, 100, -0.01f),
            "Carrier3" to CargoShipInfo(360f, 100f, 100, -0.02f),
            "Carrier4" to CargoShipInfo(360f, 100f, 100, -0.15f),
            "Carrier5" to CargoShipInfo(360f, -100f, 100, -0.13f),
            "Carrier6" to CargoShipInfo(360f, 100f, 100, -0.14f),
            "Carrier7" to CargoShipInfo(360f, 100f, 100, -0.02f),
            "Carrier8" to CargoShipInfo(360f, 100f, 100, -0.06f),
            "ContainerShip1" to CargoShipInfo(360f, 100f, 100),
            "ContainerShip2" to CargoShipInfo(360f, 100f, 85),
            "ContainerShip3" to CargoShipInfo(360f, 100f, 80, -0.01f),
            "MotorVessel" to CargoShipInfo(360f, 100f, 100),
            "Titanic" to Info(
                900f,
                720f,
                FloatRange(750f, 750f),
                0f,
                150,
                10000,
                -0.18f
            ),
            "Iceberg" to Info(
                900f,
                360f,
                FloatRange(750.1f, 750.1f),
                0f,
                50,
                10000,
                0f
            ),
            "Ferry1" to CargoShipInfo(360f, 100f, 75, -0.06f),
            "Ferry2" to CargoShipInfo(360f, 100f, 85, -0.12f),
            "WarShip1" to WarShipInfo(45, 450f, -0.16f),
            "WarShip2" to WarShipInfo(55, 350f, -0.16f),
            "WarShip3" to WarShipInfo(65, 300f, -0.16f),
            "WarShip4" to WarShipInfo(85, 250f, -0.16f),
            "Submarine1" to WarShipInfo(85, 300f, -0.2f)
        )

        /**
         * Case-insensitive prefixes; in this table they match Yacht1 to Yacht7, SailingShip1,
         * SailingShip2 and PirateShip1.
         */
        private fun isSailingVessel(name: String): Boolean {
            return name.startsWith(
                "Yacht",
                ignoreCase = true
            ) || name.startsWith(
                "Sailing",
                ignoreCase = true
            ) || name.startsWith(
                "Pirate",
                ignoreCase = true
            )
        }

        /**
         * Names kept out of the regular schedule and out of the rate sum behind scale.
         */
        private fun isSpecialVessel(name: String): Boolean {
            return (name == "Titanic" || name == "Iceberg"
                    || name == "YellowSubmarine" || isWarShip(name))
        }

        private fun isSpeedboat(name: String): Boolean {
            return name.startsWith(
                "Speedboat",
                ignoreCase = true
            )
        }

        /**
         * Matches WarShip1 to WarShip4 by prefix, and Submarine1 only by its exact name.
         */
        private fun isWarShip(name: String): Boolean {
            return (name.startsWith(
                "WarShip",
                ignoreCase = true
            ) || name == "Submarine1")
        }

        /**
         * Fills in the shared range 1500 to 4400 and the fixed values; callers give speed,
         * horizon, culling scale and, optionally, speed amplitude.
         */
        class CargoShipInfo(
            speed: Float,
            horizon: Float,
            cullingScale: Int,
            speedAmplitudePercent: Float = 0f
        ) : Info(
            speed,
            horizon,
            FloatRange(1500f, 4400f),
            -0.6f,
            cullingScale,
            10000,
            speedAmplitudePercent
        )

        class BoatInfo(
            speed: Float,
            horizon: Float,
            cullingScale: Int,
            speedAmplitudePercent: Float
        ) : Info(
            speed,
            horizon,
            FloatRange(400f, 1000f),
            0f,
            cullingScale,
            50,
            speedAmplitudePercent
        )

        /**
         * All speedboat kinds share speed 60, horizon 150 and range 300 to 500; the random rescale
         * in spawnVessel changes them per spawn.
         */
        class SpeedboatInfo(cullingScale: Int, speedAmplitudePercent: Float) :
            Info(
                60f,
                150f,
                FloatRange(300f, 500f),
                -0.5f,
                cullingScale,
                0,
                speedAmplitudePercent
            )

        class YachtInfo(cullingScale: Int, speedAmplitudePercent: Float) : Info(
            360f,
            24f,
            FloatRange(400f, 1000f),
            0f,
            cullingScale,
            0,
            speedAmplitudePercent
        )

        class DinghyInfo(cullingScale: Int, speedAmplitudePercent: Float) :
            Info(
                60f,
                300f,
                FloatRange(150f, 500f),
                -0.5f,
                cullingScale,
                0,
                speedAmplitudePercent
            )

        /**
         * Speed 0 and range 400 to 750; these names are special, so they never enter the regular
         * schedule.
         */
        class WarShipInfo(cullingScale: Int, horizon: Float, speedAmplitudePercent: Float) :
            Info(
                0f,
                horizon,
                FloatRange(400f, 750f),
                0f,
                cullingScale,
                99,
                speedAmplitudePercent
            )
    }

}
