package yo.lib.mp.model.landscape

import app.common.App
import app.common.Log2
import app.diagnostics.CrashReporter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import options.LandscapeRecord
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.CoroutineTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.database.MpOptionsDatabaseAccess

class LandscapeRepository {
    lateinit var loadNativeLandscapeInfos: () -> Unit

    val loadTask: LoadTask by lazy {
        LoadTask(this)
    }
    var optionsJson: JsonObject? = null

    fun start() {
        LandscapeInfoCollection.onChange.add(onLandscapeCollectionChange)
    }

    /**
     * Copies one stored row onto an info; an orientation with unreadable JSON leaves the existing
     * orientation untouched.
     */
    private fun readInfo(info: LandscapeInfo, record: LandscapeRecord) {
        info.isNew = record.newFlag != 0L
        info.isNotified = record.notified != 0L
        info.likeStatus = LandscapeInfo.LikeStatus.fromInt(record.likeStatus.toInt())
        info.isRedownloadPending = record.redownloadPending != 0L
        info.trialDaysCounter = record.trialDaysCounter.toInt()
        info.openCounter = record.openCounter.toInt()
        // A null stored timestamp reads as 0.
        info.timestamp = record.timestamp ?: 0L
        info.trialTimestamp = record.trialTimestamp
        info.serverVersionCheckTimestamp = record.serverVersionCheckTimestamp
        info.isRewardedTrial = record.rewardedTrial != 0L

        val ori1 = LandscapeInfo.OrientationInfo.fromJsonStringOrNull(record.orientation1Json)
        if (ori1 != null) {
            info.setOrientationInfo(1, ori1)
        }

        val ori2 = LandscapeInfo.OrientationInfo.fromJsonStringOrNull(record.orientation2Json)
        if (ori2 != null) {
            info.setOrientationInfo(2, ori2)
        }

        info.filesExpirationGmt = record.filesExpirationGmt
        info.serverInfo = ServerLandscapeInfo.fromJsonStringOrNull(record.serverInfoJson)

        val viewsArray = JsonUtil.parseArray(record.viewsJson)
        // A view whose id already exists on the info is updated in place instead of being added
        // twice.
        viewsArray?.forEach { jsonElement ->
            val viewId = JsonUtil.getString(jsonElement, "id")
            var viewInfo = info.findViewById(viewId)
            if (viewInfo == null) {
                viewInfo = LandscapeViewInfo(info)
                info.addView(viewInfo)
            }
            viewInfo.readJson(jsonElement as JsonObject)
        }

        info.customJson = JsonUtil.parseObject(record.customJson)
    }

    fun readOptionsJson() {
        val db = MpOptionsDatabaseAccess.db
        db.transaction(false) {
            afterCommit {
            }
            afterRollback {
            }

            val r = db.jsonMapQueries.get("landscape").executeAsOneOrNull()

            val value = r?.json
            optionsJson = JsonUtil.parseObject(value)
        }
    }

    fun removeLandscape(landscapeId: String) {
        val queries = MpOptionsDatabaseAccess.db.landscapeQueries
        queries.delete(landscapeId)
        Log2.info(LOG_TAG, "removeLandscape: ${landscapeId} removed")
    }

    /**
     * Persists only landscapes whose delta list contains at least one modified entry; a change
     * with none of those writes nothing.
     */
    private val onLandscapeCollectionChange: EventListener<Event> = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            val delta = (event as DeltaEvent).delta as LandscapeInfoCollectionDelta
            val map = delta.map
            // find list with a modified flag true
            val set = HashSet<String>()
            for (landscapeId in map.keys) {
                val deltas = map[landscapeId]
                // A key with no delta list is reported and skipped rather than aborting the whole
                // batch.
                if (deltas == null) {
                    CrashReporter.recordException(IllegalStateException("deltas missing"))
                    continue
                }
                for (j in 0 until deltas.size) {
                    val landscapeDelta = deltas[j]
                    if (landscapeDelta.isModified) {
                        set.add(landscapeId)
                        // One modified delta is enough to mark the landscape, so the remaining
                        // deltas are not inspected.
                        break
                    }
                }
            }
            if (set.isEmpty()) {
                return
            }
            handleCollectionChange(set)
        }
    }

    private fun handleCollectionChange(landscapeIds: Set<String>) {
        Log2.info(LOG_TAG, "handleLandscapeChange: count=${landscapeIds.size}")
        val infoList = mutableListOf<LandscapeInfo>()
        for (landscapeId in landscapeIds) {
            // Copies are taken on the calling thread so the background write sees a fixed
            // snapshot, not fields that change while it runs.
            val info = checkNotNull(LandscapeInfoCollection.getOrNull(landscapeId)).copy()
            infoList.add(info)
        }
        object : CoroutineTask(App.backgroundDispatcher) {
            override fun doRun() {
                val queries = MpOptionsDatabaseAccess.db.landscapeQueries
                // All landscapes are written in one transaction, so a batch is stored either fully
                // or not at all.
                queries.transaction(false) {
                    for (info in infoList) {
                        val views = ArrayList<JsonElement>()
                        for (view in info.views) {
                            val viewJsonMap = LinkedHashMap<String, JsonElement>()
                            view.writeJson(viewJsonMap)
                            views.add(JsonObject(viewJsonMap))
                        }
                        val viewsJson = JsonUtil.stringify(JsonArray(views))
                        // Argument order must match the insert query's column order; booleans are
                        // stored as 1 or 0, matching readInfo, which treats any non-zero value as
                        // true.
                        queries.insert(
                            info.id,
                            if (info.isNew) 1 else 0,
                            if (info.isNotified) 1 else 0,
                            info.likeStatus.status.toLong(),
                            if (info.isRedownloadPending) 1 else 0,
                            info.timestamp,
                            info.getOrientationInfo(1).toJsonString(),
                            info.getOrientationInfo(2).toJsonString(),
                            info.filesExpirationGmt,
                            info.trialDaysCounter.toLong(), 0,
                            info.trialTimestamp,
                            info.serverInfo?.toJsonString(),
                            viewsJson,
                            JsonUtil.stringifyObject(info.customJson),
                            if (info.isRewardedTrial) 1 else 0,
                            info.openCounter.toLong(),
                            info.serverVersionCheckTimestamp
                        )
                    }
                }
            }
        }.start()
    }

    companion object {
        private const val LOG_TAG = "LandscapeRepository"
    }

    class WriteOptionsJsonTask(
        private val jsonText: String?
    ) : CoroutineTask(App.backgroundDispatcher) {
        override fun doRun() {
            val db = MpOptionsDatabaseAccess.db

            db.transaction(false) {
                afterCommit {
                }
                afterRollback {
                }

                // A null text leaves the stored options unchanged rather than clearing them.
                if (jsonText != null) {
                    db.jsonMapQueries.insert("landscape", jsonText)
                }
            }
        }
    }

    class LoadTask(val repository: LandscapeRepository) :
        CoroutineTask(App.backgroundDispatcher) {
        /**
         * A failed load throws here, so initComplete is signalled only after a successful load.
         */
        override fun doFinish(e: TaskEvent) {
            if (!isSuccess) {
                require(isSuccess)
            }
            LandscapeInfoCollection.initComplete()
        }

        override fun doRun() {
            // Native infos are loaded first so database records update those entries instead of
            // creating duplicates.
            NativeLandscapeInfos.load()
            val t = App.currentTimeMillis()
            val db = MpOptionsDatabaseAccess.db
            val queries = db.landscapeQueries
            var records: List<LandscapeRecord>
            try {
                records = queries.all().executeAsList()
            } catch (e: Exception) {
                CrashReporter.recordException(e)
                records = emptyList()
            }
            for (record in records) {
                val landscapeId = record.id
                var info = LandscapeInfoCollection.getOrNull(landscapeId)
                if (info == null) {
                    info = LandscapeInfo(landscapeId)
                    LandscapeInfoCollection.put(info)
                }
                repository.readInfo(info, record)
            }
            try {
                // A failure to read options is reported but does not fail the load.
                repository.readOptionsJson()
            } catch (e: Exception) {
                CrashReporter.recordException(e)
            }
            Log2.info(
                LOG_TAG,
                "readFromDatabase: ${records.size} records in ${App.currentTimeMillis() - t} ms"
            )
        }
    }
}
