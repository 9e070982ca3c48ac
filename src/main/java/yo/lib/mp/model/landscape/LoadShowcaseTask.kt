package yo.lib.mp.model.landscape

import rs.lib.mp.json.JsonDownloadTask
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import yo.lib.mp.model.landscape.showcase.LandscapeShowcaseRepository
import yo.lib.mp.model.landscape.showcase.ServerShowcaseModel

/**
 * Downloads the landscape showcase from the landscape server when the stored one is missing, its
 * version check has timed out, or a check is forced; the repository's model is updated from the
 * answer and written to the database.
 */
class LoadShowcaseTask(private val repo: LandscapeShowcaseRepository) : Task() {
    private var forceVersionCheck = false
    private var downloadTask: JsonDownloadTask? = null

    fun setForceVersionCheck(value: Boolean) {
        forceVersionCheck = value
    }

    override fun doStart() {
        val model = repo.showcaseModel
        if (model.isLoaded() && !forceVersionCheck && !model.isVersionCheckTimedOut()) {
            done()
            return
        }
        val task = JsonDownloadTask(LandscapeServer.addBaseParams(SHOWCASE_URL), false)
        downloadTask = task
        task.onFinishSignal.add { _ ->
            if (isCancelled) return@add
            val error = task.error
            val json = task.json
            if (error != null || json == null) {
                errorFinish(error ?: rs.lib.mp.RsError(ERROR_SHOWCASE_DOWNLOAD, "Showcase download error"))
                return@add
            }
            repo.showcaseModel.updateWithServerJson(JsonUtil.stringify(json), ServerShowcaseModel.fromJson(json))
            addServerInfos(repo.showcaseModel.serverModel)
            repo.writeAsync()
            done()
        }
        task.start()
    }

    /**
     * The organizer shows a showcase landscape only with its info and server info: each landscape of the
     * showcase gets them, premium as the showcase tells (the landscape's own flag, else its group's).
     */
    private fun addServerInfos(model: ServerShowcaseModel) {
        for (group in model.groups) {
            for (landscape in group.landscapes) {
                val id = LandscapeServer.resolvePhotoLandscapeId(landscape.id.toString())
                val info = LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id).also { LandscapeInfoCollection.put(it) }
                if (info.serverInfo != null) continue
                info.serverInfo = ServerLandscapeInfo().also { it.isPremium = landscape.isPremium ?: group.isPremium }
                info.invalidateAll()
                info.apply()
            }
        }
    }

    override fun doCancel() {
        downloadTask?.cancel()
    }

    companion object {
        // The app version code that introduced the showcase (set by the host at start).
        @JvmField
        var ourShowcaseIntroductionVersionCode = 0

        private const val ERROR_SHOWCASE_DOWNLOAD = "showcaseDownloadError"

        val SHOWCASE_URL: String
            get() = LandscapeServer.URL + "/api/showcase"
    }
}
