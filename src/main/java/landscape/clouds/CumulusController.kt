/*
 * Decides when cloud sprites are spawned and loads their atlas on demand. Clouds are switched on
 * from the landscape context's night flag, and a randomly delayed ticker runs only while that flag
 * and setActive are both on; each tick spawns a cloud anywhere and reschedules itself.
 * startCloudAnimation and each tick go through runOrLoad, which starts the atlas load on first use
 * and runs the waiting task when it finishes. dispose detaches listeners and cancels the load.
 */
package landscape.clouds

import app.common.FloatRange
import app.common.Task2
import app.random.RandomUtil
import app.sound.DelayTimer
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent as TaskEventListener
import observable.LandscapeContextDelta

class CumulusController(val cumulusBox: CumulusBox) {

    companion object

    private var cloudLoadTask: TextureAtlasLoadTask? = null
    private var loadCallback: Task2? = null
    private var hasCloudWeather = false
    private var isActive = false
    private val ticker = DelayTimer(1000)

    /**
     * Declared above init because Kotlin runs initializers in order and init registers this
     * listener.
     */
    private val deltaListener: EventListener<DeltaEvent> = EventListener(this::onContextChangeDeltaHandler)

    private fun onContextChangeDeltaHandler(e: DeltaEvent) {
        val d = e.delta as LandscapeContextDelta
        // Only full deltas re-evaluate the flag; partial changes leave it alone.
        if (d.all) {
            val flag = cumulusBox.landscapeContext.isNight
            setHasClouds(flag)
        }
    }

    private val timerListener: EventListener<Event> = EventListener(this::timerHandler)

    private fun timerHandler(e: Event) {
        // Each tick spawns one cloud through refreshTask and then picks a fresh random delay.
        stopCloudAnimation()
        scheduleTimer()
    }

    init {
        ticker.event.add(timerListener)
        val landscapeContext = cumulusBox.landscapeContext
        landscapeContext.onChange.add(deltaListener)
        setHasClouds(landscapeContext.isNight)
    }

    private val refreshTask = object : Task2 {
        override fun run() {
            cloudHost.spawner.spawnCloudAnywhere()
        }
    }

    private val playTask = object : Task2 {
        override fun run() {
            if (isCloudyWeather() && cloudHost.isPlay) cloudHost.spawner.scheduleSpawns()
        }
    }

    private val loadListener = object : Task.LoadTaskListener {
        override fun onFinish(event: TaskEventListener) {
            // A cancelled load, as after dispose, neither hands over the atlas nor runs the
            // callback.
            val task = checkNotNull(cloudLoadTask)
            if (task.isCancelled) return
            cloudHost.spawner.atlas = task.atlas
            val loadCallback = loadCallback
            // Runs the task that triggered the load; requests made while it was loading were
            // dropped by runOrLoad.
            loadCallback?.run()
        }
    }

    private val cloudHost: CloudHost
        get() = this@CumulusController.cumulusBox.host

    private fun runOrLoad(action: Task2) {
        val task = cloudLoadTask
        if (task == null) {
            loadClouds(action)
            return
        }
        // While loading, or after a failed load, the action is dropped rather than queued.
        if (task.isRunning) return
        if (task.error != null) return
        action.run()
    }

    private fun isCloudyWeather(): Boolean {
        val skyCloudsKey =
            cumulusBox.landscapeContext.momentModel.weather.sky.clouds.value
        // Only these three sky keys count as cloudy; any other value blocks scheduleSpawns.
        return skyCloudsKey == "partlyCloudy" || skyCloudsKey == "fair" || skyCloudsKey == "mostlyCloudy"
    }

    private fun loadClouds(action: Task2) {
        // Only one load is ever started, and the action that started it becomes the callback.
        if (cloudLoadTask != null) return
        loadCallback = action
        val renderer = cumulusBox.requireStage().renderer
        val cloudLoadTask = TextureAtlasLoadTask(
            renderer,
            "landscape/sky/amelie_clouds",
            4
        )
        cloudLoadTask.onFinishCallback = loadListener
        cloudLoadTask.start()
        this.cloudLoadTask = cloudLoadTask
    }

    private fun scheduleTimer() {
        // Delay in ms is a random value from 0 to 2400 times 1000, so up to 2,400,000 ms; 1.5
        // becomes 1500 ms.
        val dt = (RandomUtil.randomInRange(FloatRange(0.0f, 2400.0F)) * 1000L).toLong()
        ticker.delay = dt
        ticker.start()
    }

    private fun setHasClouds(hasClouds: Boolean) {
        if (this.hasCloudWeather == hasClouds) {
            return
        }
        this.hasCloudWeather = hasClouds
        updateTimer()
    }

    private fun updateTimer() {
        val play = hasCloudWeather && isActive
        // The ticker should run exactly when clouds are on and the controller is active; nothing
        // happens if it already matches.
        if (ticker.isRunning == play) {
            return
        }
        if (play) {
            scheduleTimer()
        } else {
            ticker.stop()
        }
    }

    fun dispose() {
        ticker.event.remove(timerListener)
        cumulusBox.landscapeContext.onChange.remove(deltaListener)
        cloudLoadTask?.cancel()
    }

    fun setActive(active: Boolean) {
        if (isActive == active) return
        isActive = active
        updateTimer()
    }

    fun startCloudAnimation() {
        runOrLoad(playTask)
    }

    fun stopCloudAnimation() {
        runOrLoad(refreshTask)
    }
}
