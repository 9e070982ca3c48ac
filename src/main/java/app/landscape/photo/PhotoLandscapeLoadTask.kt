package app.landscape.photo

import observable.LandscapeContext
import rs.lib.mp.task.Task
import yo.lib.mp.gl.landscape.core.LandscapeLoadTask
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask

/**
 * Opens a photo landscape from its files (a local folder or a URL): reads its manifest
 * (landscape.ywlj), sets the landscape up and preloads its photo and maps.
 */
class PhotoLandscapeLoadTask(context: LandscapeContext, landscapeId: String) : LandscapeLoadTask(context, landscapeId) {
    private var manifestTask: LandscapeManifestLoadTask? = null

    init {
        name = "PhotoLandscapeLoadTask, landscapeId=$landscapeId"
    }

    override fun doInit() {
        super.doInit()
        val task = LandscapeManifestLoadTask(landscapeId)
        task.onFinishCallback = Task.Callback { onManifestLoaded() }
        manifestTask = task
        add(task)
    }

    private fun onManifestLoaded() {
        val task = checkNotNull(manifestTask)
        if (!task.isSuccess || isCancelled || context.isDisposed) return
        val info = LandscapeInfoCollection.get(landscapeId)
        val landscape = PhotoLandscape()
        this.landscape = landscape
        landscape.setup(context, info)
        add(landscape.createPreloadTask())
    }

    override fun doFinish(e: rs.lib.mp.task.TaskEvent) {
        super.doFinish(e)
        // A landscape set up for a cancelled task never reaches a caller.
        if (isCancelled && isLandscapeCreated) landscape.dispose()
    }
}
