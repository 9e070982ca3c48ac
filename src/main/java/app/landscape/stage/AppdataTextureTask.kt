/*
 * Fills a texture from an appdata file identified by a server path and a file id. The file is
 * first downloaded on the background thread and then decoded into the texture. startLoadTask runs
 * from both init and retry and builds an outer composite task. That task holds a thread task,
 * which runs an optional purge timeout task and then the download, one after the other. The
 * download listener records the local file path, and when the thread task succeeds the bitmap load
 * is appended to the same outer task. A loaded texture carries a copier that can build a new task
 * for the same file.
 */
package app.landscape.stage

import app.common.App
import app.common.Log2
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FilePurgeManager
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.MpBitmapTextureLoadTaskFactory
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PixiTextureTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.ThreadTask
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

class AppdataTextureTask(private val renderer: MpPixiRenderer, private val serverPath: String, private val fileId: Long) : PixiTextureTask() {
  private lateinit var bitmapPath: String
  private var loadTask: CompositeTask? = null

  init {
    // A retry by the user goes through doRetry, which starts a fresh load.
    this.setUserCanRetryAfterError(true)
  }

  /**
   * Appends to loadTask, so it must run while that task is still set. bitmapPath must already have
   * been set by applyDownloadResult.
   */
  private fun loadBitmap() {
    val task = MpBitmapTextureLoadTaskFactory.createBitmapLoadTaskForPath(renderer, bitmapPath, this.texture)
    task.priority = priority
    task.setOnFinishCallbackFun {
      val task = it.task as MpBitmapTextureLoadTask
      Log2.info("task.isSuccess=${task.isSuccess}, task.error=${task.error}")
      if (task.isSuccess) {
        val texture = task.getRequiredTexture()
        // The copier lets the texture create a new task for the same file and priority, seeded
        // with this texture.
        texture.renderContext = TextureTaskCopier(texture, renderer, serverPath, fileId, priority)
        this@AppdataTextureTask.texture = texture
      }
    }
    checkNotNull(loadTask).add(task)
  }

  private class MainTaskFinishListener(private val mainTask: ThreadTask, private val owner: AppdataTextureTask): Task.Callback {
    override fun onFinish(event: TaskEvent) {
      Log2.info("mainTask.onFinishCallback(), mainTask.isSuccess=${mainTask.isSuccess}, mainTask.isCancelled=${mainTask.isCancelled}")
      // A failed or cancelled thread task skips the bitmap load.
      if (!mainTask.isSuccess) {
        return
      }
      owner.loadBitmap()
    }
  }

  class TextureTaskCopier(private val texture: MpTexture,
                          private var renderer: MpPixiRenderer,
                          private val serverPath: String,
                          private val fileId: Long,
                          private val priority: Int): PixiTextureTask.Factory() {

    override fun create(): PixiTextureTask {
      val c = AppdataTextureTask(renderer, serverPath, fileId)
      c.texture = texture
      c.priority = priority
      return c
    }
  }

  private class DownloadFinishListener(private val task: AppdataFileDownloadTask, private val owner: AppdataTextureTask) : Task.Callback {
    override fun onFinish(event: TaskEvent) {
      // A cancelled or failed download leaves bitmapPath unset.
      if (task.isCancelled) {
        return
      }
      if (task.error != null) {
        return
      }
      owner.applyDownloadResult(task)
    }
  }

  private fun applyDownloadResult(task: FileDownloadClientTask) {
    bitmapPath = checkNotNull(task.resultFile).absolutePath
  }

  private fun createDownloadTask(): FileDownloadClientTask {
    val task = AppdataFileDownloadTask(serverPath, fileId)
    task.onFinishCallback = DownloadFinishListener(task, this)
    return task
  }

  private fun startLoadTask() {
    val task = CompositeTask()
    loadTask = task
    task.setName("AppdataTextureDownloadTask.loadTask")
    task.onFinishCallback = object : Task.Callback {
      override fun onFinish(event: TaskEvent) {
        // Cleared first, so a doCancel after finish finds nothing to cancel.
        loadTask = null
        val requestError = task.error
        val error = task.error
        Log2.info("loadTask.error=${error}, serverPath=${serverPath}, isCancelled=${task.isCancelled}")
        // A cancelled load ends quietly, while an error is passed on to errorFinish.
        if (task.isCancelled) {
          return
        }
        if (requestError != null) {
          errorFinish(requestError)
          return
        }
      }
    }
    val mainTask = ThreadTask(App.backgroundThread, object : TaskBuilder {
      override fun build(): Task {
        val main = CompositeTask()
        main.setName("AppdataTextureDownloadTask.c")
        var timeoutTask = FilePurgeManager.createTimeoutTask()
        // createTimeoutTask may return null, and then only the download runs.
        if (timeoutTask != null) {
          main.add(timeoutTask, false, "successive")
        }
        val downloadTask = createDownloadTask()
        main.add(downloadTask, false, "successive")
        return main
      }
    })
    mainTask.onFinishCallback = MainTaskFinishListener(mainTask, this)
    task.add(mainTask)
    this.add(task)
    task.start()
  }

  override fun doRetry(byUser: Boolean) {
    startLoadTask()
  }

  override fun doInit() {
    startLoadTask()
  }

  override fun doCancel() {
    val task = loadTask
    if (task == null) {
      return
    }
    // Only a running task is cancelled, but the reference is dropped either way.
    if (task.isRunning) {
      task.cancel()
    }
    loadTask = null
  }
}
