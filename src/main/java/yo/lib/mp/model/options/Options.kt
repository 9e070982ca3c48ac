/*
 * Owns the options JSON file and coordinates saving it. invalidate reschedules a thread-bound
 * validate call, and apply runs it immediately; when it runs it fires onBeforeSave, serializes the
 * whole node tree rooted at GeneralOptions, starts a JsonWriteTask and then fires onChange, so
 * onChange comes before the write finishes. Only one save task runs at a time: a save requested
 * meanwhile only sets a pending flag, and the finish listener then starts one more save from fresh
 * JSON. Modifications must be enabled before invalidate, and options loaded before validation
 * runs, otherwise IllegalStateException is thrown.
 */
package yo.lib.mp.model.options

import app.common.App
import app.common.Log2
import app.common.Task2
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.file.StorageRoot
import rs.lib.mp.json.JsonWriteTask
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.thread.ThreadBoundCall

open class Options {
    /**
     * Resolves to the files directory plus "/options.json".
     */
    val path: String = StorageRoot.filesDirPath + "/" + DEFAULT_FILE_NAME
    var isLoaded = false
    private var isModificationsEnabled = false

    private var runningSaveTask: SaveTask? = null
    private var isMainThreadProtectionEnabled = false
    private var isSavePending = false

    private val validateAction: ThreadBoundCall

    @JvmField
    var onChange = Signal<Event>()

    @JvmField
    var onSaveTaskLaunch = Signal<TaskEvent>()
    var onBeforeSave = Signal<Event>()
    @JvmField
    var loadTask = OptionsLoadTask(this)

    /**
     * Runs on the controller's thread; it asserts that thread and refuses to save before loading,
     * because saving earlier would write the tree's unloaded state over the file.
     */
    private val onValidate = object : Task2 {
        override fun run() {
            val main = App.getThreadController()
            main.assertThread()
            if (!isLoaded) {
                throw IllegalStateException("Options are not loaded yet")
            }
            onBeforeSave.dispatch(Event("beforeSave"))
            save()
            onChange.dispatch(Event("change")) // its listeners read a non-null event
        }
    }

    init {
        Log2.log("Options, path=$path")
        validateAction = ThreadBoundCall(onValidate, "Options.validate")
    }

    fun writeJson(): JsonObject {
        val result = HashMap<String, JsonElement>()
        root.writeJson(result)
        return JsonObject(result)
    }

    fun apply(): Options {
        // Forces the validate-and-save step now instead of waiting for the scheduled call; returns
        // this so calls can be chained.
        validateAction.runImmediately()
        return this
    }

    /**
     * Saves the changes still waiting for the scheduled save at once.
     */
    fun refresh() {
        apply()
    }

    /**
     * Requests that arrive while a task runs collapse into one boolean flag: three save calls
     * during one write lead to exactly one follow-up save, built from the state at the time the
     * first write finishes.
     */
    private fun save() {
        Log2.log("Options.save()")
        App.getThreadController().assertThread()
        if (runningSaveTask != null) {
            Log2.log("Options.save(), Attempt to save while saving")
            isSavePending = true
            return
        }
        val json = writeJson()
        val saveTask = SaveTask(json)
        runningSaveTask = saveTask
        saveTask.onFinishSignal.add(onSaveTaskFinish)
        saveTask.start()
    }

    private val onSaveTaskFinish = object : EventListener<TaskEvent> {
        override fun onEvent(value: TaskEvent?) {
            // Detaches from the finished task and clears runningSaveTask so the next save call can
            // start a task directly.
            val task = runningSaveTask
            if (task != null) {
                task.onFinishSignal?.remove(this)
            }
            runningSaveTask = null
            if (!isSavePending) {
                return
            }
            isSavePending = false
            // Serializes again here rather than reusing older JSON, so the follow-up write carries
            // every change made while the previous one ran; the same listener is attached to chain
            // further saves.
            val json = writeJson()
            val saveTask = SaveTask(json)
            saveTask.onFinishSignal.add(this)
            saveTask.start()
            runningSaveTask = saveTask
            Log2.log("Options, save finish")
        }
    }

    /**
     * Defers saving to the thread-bound call instead of saving inline; must be called on the
     * controller's thread.
     */
    fun invalidate() {
        if (!isModificationsEnabled) {
            throw IllegalStateException("Options modification is not allowed yet")
        }
        App.getThreadController().assertThread()
        validateAction.reschedule()
    }

    fun readJson(json: JsonObject?) {
        // Reads into the shared companion root, so every Options instance fills the same node
        // tree.
        Options.root.readJson(json)
    }

    fun enableMainThreadProtection() {
        isMainThreadProtectionEnabled = true
    }

    fun enableModifications() {
        isModificationsEnabled = true
    }

    fun disableModifications() {
        isModificationsEnabled = false
    }

    companion object {
        private const val DEFAULT_FILE_NAME = "options.json"
        @JvmField
        var LOAD_TEST_FILE = false
        /**
         * The root and its child nodes are shared singletons, wired up once when the companion is
         * first initialized.
         */
        val root: OptionsNode = GeneralOptions

        var areChildrenAdded = false

        init {
            root.addChild(WeatherOptions)
            root.addChild(UserWeatherOptions)
            root.addChild(UnitSystemOptions)
            root.addChild(LicenseOptions)
            root.addChild(UiOptions)
            root.addChild(SoundOptions)
            root.addChild(DebugOptions)
            root.addChild(GameOptions)
            root.addChild(PelsaLixOptions)
        }
    }

    /**
     * Inner so it can reach path and onSaveTaskLaunch; after the base class starts the write, it
     * announces the launch with the task itself as the event target.
     */
    private inner class SaveTask(json: JsonObject) : JsonWriteTask(path, json) {

        override fun doStart() {
            super.doStart()
            val event = TaskEvent(TaskEvent.getLaunchType())
            event.target = this
            onSaveTaskLaunch.dispatch(event)
        }
    }
}
