package yo.lib.mp.model.landscape.showcase

import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import app.sound.TimeFormat
import app.util.ThreadChecks
import options.GroupEntity
import options.ShowcaseEntity
import kotlinx.serialization.SerializationException
import rs.lib.mp.event.Signal
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess
import yo.lib.mp.model.landscape.LoadShowcaseTask

class LandscapeShowcaseRepository {
    var showcaseModel = ShowcaseModel()
        private set
    private var loadShowcaseTask: LoadShowcaseTask? = null
    private var readShowcaseTask: ReadTask? = null

    @JvmField
    val onReadShowcaseFinished = Signal<Task>()
    @JvmField
    val onShowcaseLoadFinished = Signal<Task>()

    /**
     * The task reference is cleared before the signal fires, so a listener may call
     * requestLoadShowcaseTask again and start a fresh load.
     */
    private val onLoadTaskFinished = object: Task.Callback {
        override fun onFinish(event: TaskEvent) {
            Log2.debug("$LOG_TAG::LoadShowcaseTask: finished")
            loadShowcaseTask = null
            onShowcaseLoadFinished.dispatch(event.task)
        }
    }

    fun isShowcaseLoading() : Boolean {
        ThreadChecks.checkMainThread()
        return loadShowcaseTask != null
    }

    fun writeAsync() {
        ThreadChecks.checkMainThread()
        // check throws on an empty group list, so the crash report below is only reached if check
        // does not stop execution.
        check(showcaseModel.groups.isNotEmpty()) { "Showcase with NO groups is going to be saved" }
        if(showcaseModel.groups.isEmpty()) {
            CrashReporter.recordException(IllegalStateException("Showcase with NO groups is going to be saved"))
        }
        WriteTask().start()
    }

    fun writeGroupAsync(group: GroupModel) {
        ThreadChecks.checkMainThread()
          // Reads group and showcaseModel.id on the worker thread when it runs, not when it is
          // scheduled, so later main-thread changes to them can show up in the row.
          object : CoroutineTask(App.backgroundDispatcher) {
            override fun doRun() {
                Log2.info(LOG_TAG, "writeGroupAsync: doRun")
                val localJson = JsonUtil.toJsonString(group.localModel.toJson())
                MpOptionsDatabaseAccess.db.groupDao
                    .insert(group.groupId, showcaseModel.id, "", localJson)
            }
        }.start()
    }

    fun readShowcaseDatabase() {
        ThreadChecks.checkMainThread()
        // Only one read runs at a time; a second call while one is pending is dropped, and its
        // caller still gets onReadShowcaseFinished when the first read ends.
        if (readShowcaseTask != null) {
            Log2.info(LOG_TAG, "readShowcaseDatabase: already running ...")
            return
        }
        val task = ReadTask(this)
        readShowcaseTask = task
        task.onFinishSignal.addLambdaPersistent {
            Log2.info("$LOG_TAG::ReadTask", "finished")
            readShowcaseTask = null
            onReadShowcaseFinished.dispatch(task)
        }
        task.start()
    }

    fun requestLoadShowcaseTask() {
        requestLoadShowcaseTask(false)
    }

    private class ReadTask(val host: LandscapeShowcaseRepository) : CoroutineTask(App.backgroundDispatcher) {
        override fun doRun() {
            Log2.info("$LOG_TAG::ReadTask", "doRun")
            var showcaseEntity: ShowcaseEntity? = null
            var groupEntities: List<GroupEntity>? = null
            // Only the first showcase row is used, and groups are read only when that row exists.
            // Any exception is swallowed, which leaves showcaseEntity null, and the model is then
            // left as it was.
            MpOptionsDatabaseAccess.db.transaction {
                try {
                    val list = MpOptionsDatabaseAccess.db.showcaseDao.selectAll().executeAsList()
                    if (list.isNotEmpty()) {
                        showcaseEntity = list[0]
                        groupEntities = MpOptionsDatabaseAccess.db.groupDao.selectAll().executeAsList()
                    }
                } catch (e: Exception) {
                    // a failed read leaves the entities unset
                }
            }

            // The model is changed on the main thread only. The post is queued before doRun
            // returns, so the read result is normally in place before the finish signal fires.
            App.mainThreadController().post {
                if (showcaseEntity == null) return@post
                try {
                    host.showcaseModel.read(checkNotNull(showcaseEntity), checkNotNull(groupEntities))
                } catch (e: SerializationException) {
                    CrashReporter.recordException(e)
                    Log2.logSevere(e)
                    Log2.info(LOG_TAG, "doRun: resetting current model")
                    host.showcaseModel = ShowcaseModel()
                }
            }
        }
    }

    /**
     * The entities are built in init on the thread that creates the task, so doRun writes a
     * snapshot taken at start and is not affected by later model changes.
     */
    inner class WriteTask : CoroutineTask(App.backgroundDispatcher) {
        private val showcaseEntity: ShowcaseEntity
        private val groupEntities: MutableList<GroupEntity> = ArrayList()

        init {
            showcaseEntity = ShowcaseEntity(
                showcaseModel.id,
                checkNotNull(TimeFormat.format(showcaseModel.timestamp)),
                showcaseModel.groupCount,
                0L,
                showcaseModel.versionCheckTimestamp,
                showcaseModel.serverJsonString
            )
            for (g in showcaseModel.groups) {
                val localJson = JsonUtil.toJsonString(g.localModel.toJson())
                val e = GroupEntity(0L, g.groupId, showcaseModel.id, "", localJson)
                groupEntities.add(e)
            }
        }

        override fun doRun() {
            // Everything is deleted before the insert, all inside one transaction, so the stored
            // data never mixes old and new groups. The group id column is passed as 0.
            MpOptionsDatabaseAccess.db.transaction {
                val showcaseDao = MpOptionsDatabaseAccess.db.showcaseDao
                val groupDao = MpOptionsDatabaseAccess.db.groupDao
                showcaseDao.deleteAll()
                groupDao.deleteAll()
                showcaseDao.insert(
                    showcaseEntity.id,
                    showcaseEntity.timestamp,
                    showcaseEntity.groupCount,
                    0L,
                    showcaseEntity.versionCheckTimestamp,
                    showcaseEntity.serverJson
                )
                for (e in groupEntities) {
                    groupDao.insert(e.groupId, e.showcaseId, "", e.localJson)
                }
            }
        }
    }

    /**
     * Must be called from a worker thread. Groups are deleted before the showcase inside one
     * transaction.
     */
    fun deleteShowcaseRecords() {
        Log2.info(LOG_TAG, "deleteShowcaseRecords")
        ThreadChecks.checkWorkerThread()
        MpOptionsDatabaseAccess.db.transaction {
            MpOptionsDatabaseAccess.db.groupDao.deleteAll()
            MpOptionsDatabaseAccess.db.showcaseDao.deleteAll()
        }
    }

    fun requestLoadShowcaseTask(forceVersionCheck: Boolean) {
        ThreadChecks.checkMainThread()
        Log2.info(
            LOG_TAG,
            "requestShowcaseTask(): forceVersionCheck=" + forceVersionCheck
        )
        // A leftover task that is not running fails the check, because onLoadTaskFinished should
        // already have cleared it.
        if (loadShowcaseTask != null) {
            check(loadShowcaseTask!!.isRunning) { "RequestShowcaseTask is not running unexpectedly" }
            return
        }
        loadShowcaseTask = LoadShowcaseTask(this).apply {
            setForceVersionCheck(forceVersionCheck)
            onFinishCallback = onLoadTaskFinished
            start()
        }
    }

    companion object {
        private const val LOG_TAG = "LandscapeShowcaseRepository"
    }
}
