/*
 * Loads a texture atlas from two files, a bitmap and a binary atlas description, as two child
 * tasks of an inner group. It then builds a TextureAtlas from both on the renderer's thread.
 * doInit resolves the file names and creates the children. When the inner group finishes,
 * finishCallback posts the build and keeps a placeholder child open until it is done. requestAtlas
 * can be called at any time: it hands back the built atlas, returns null on failure, or builds the
 * atlas itself on the renderer thread. buildAtlasOnce stops these two routes from building twice.
 */
package rs.lib.mp.pixi

import app.landscape.buildings.FbDobTreeTask
import app.landscape.buildings.FbLoader
import app.landscape.buildings.FbTextureAtlas
import app.common.Log2
import app.state.UrlPath
import app.state.LegacyBase
import rs.lib.mp.task.NoopTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import rs.lib.mp.task.TaskGroup

class TextureAtlasLoadTask : TaskGroup {
    private lateinit var renderer: MpPixiRenderer
    private lateinit var mainTask: TaskGroup
    lateinit var atlas: TextureAtlas
        private set
    var path: String? = null
        set(value) {
            field = value
            setName("TextureAtlasLoadTask, path=" + value)
        }
    private var pngLocator: LegacyBase? = null
    private var binLocator: LegacyBase? = null

    /**
     * -1 leaves the path without a screen density folder; any other value indexes ScreenDensity
     * bucket names and is also copied onto the texture.
     */
    @JvmField
    var prefixIndex = -1

    @JvmField
    var scale = 1f
    private var priority = 1
    private var pngExtension = "png"

    private lateinit var textureTask: PixiTextureTask
    private lateinit var binLoadTask: FbDobTreeTask
    /**
     * Passed to the bitmap task's setIndex.
     */
    @JvmField
    var qualityLevel = -1
    private var pngPath: String? = null
    private var cyclic = false

    /**
     * Path form: the bitmap is path + ".png" and the description is path + ".bin", both resolved
     * in doInit.
     */
    constructor(renderer: MpPixiRenderer, path: String, priority: Int) : super() {
        this.renderer = renderer
        setName("TextureAtlasLoadTask, path=" + path)
        this.priority = priority
        this.path = path
    }

    /**
     * Locator form: both files come from the given locators, and prefixIndex is not applied to
     * them.
     */
    constructor(renderer: MpPixiRenderer, pngResourceLocator: LegacyBase, binResourceLocator: LegacyBase, priority: Int) : super() {
        this.renderer = renderer
        pngLocator = pngResourceLocator
        binLocator = binResourceLocator
        this.priority = priority
    }


    interface AtlasCallback {
        fun onAtlasLoaded(atlas: TextureAtlas?)
    }

    // the atlas is built on the renderer's thread once both files are loaded
    private val finishCallback = Task.Callback { e ->
        if (mainTask.isCancelled()) return@Callback
        if (mainTask.getError() != null) {
            Log2.info("TextureAtlasLoadTask error=" + mainTask.getError() + ", path=" + path)
            return@Callback
        }
        // Added to this group and marked done only after the atlas exists, so the build counts as
        // part of this task's work.
        val task = NoopTask()
        task.setName("TextureAtlasLoadTask, glTask")
        add(task)
        renderer.threadController.post({
            // The post may run after the task was cancelled or disposed; then nothing is built and
            // the placeholder is never marked done.
            if (isCancelled()) return@post
            if (isDisposed()) return@post
            buildAtlasOnce()
            task.done()
        })
    }

    // Runs on the renderer thread; whichever of the finish callback and deliverAtlas comes first builds the atlas.
    private fun buildAtlasOnce() {
        if (::atlas.isInitialized) return
        atlas = createAtlas(binLoadTask.getResult() as FbTextureAtlas)
        // Once turned into the atlas, the description task is dropped from the inner group.
        mainTask.remove(binLoadTask)
    }

    private fun createAtlas(binAtlas: FbTextureAtlas): TextureAtlas {
        val texture = textureTask.requiredTexture
        // The texture takes prefixIndex, scale and path as they stand.
        texture.samplingMode = prefixIndex
        texture.opacity = scale
        texture.name = path
        return TextureAtlas(texture, binAtlas)
    }

    /**
     * The callback runs at once if this group succeeded or a child failed, and otherwise later on
     * the renderer thread. The last case covers a caller that asks after both files loaded but
     * before the posted build has run.
     */
    private fun deliverAtlas(callback: AtlasCallback) {
        if (isSuccess()) {
            callback.onAtlasLoaded(atlas)
            return
        }

        if (!binLoadTask.isSuccess()) {
            callback.onAtlasLoaded(null)
            return
        }

        if (!textureTask.isSuccess()) {
            callback.onAtlasLoaded(null)
            return
        }

        renderer.threadController.post({
            if (isCancelled() || isDisposed()) {
                callback.onAtlasLoaded(null)
                return@post
            }
            buildAtlasOnce()
            callback.onAtlasLoaded(atlas)
        })
    }

    override fun doDispose() {
        if (::atlas.isInitialized) {
            atlas.dispose()
        }
        // Disposes the bitmap's texture even when an atlas was built on it.
        if (::textureTask.isInitialized) {
            if (!textureTask.isFinished()) {
                textureTask.cancel()
            }
            textureTask.requiredTexture.dispose()
        }
        if (::binLoadTask.isInitialized && !binLoadTask.isFinished()) {
            binLoadTask.cancel()
        }
    }


    override fun doFinish(event: TaskEvent) {
        super.doFinish(event)
        if (Flags.enabled) Log2.info("TextureAtlasLoadTask.doFinish(), path=" + path + ", name=" + getName())
    }

    override fun doInit() {
        // The local pngPath below shadows this field. The field receives the final bitmap file
        // name, while the local keeps the name without extension.
        pngPath = null
        var pngPath = path
        val pngLocator = pngLocator
        if (pngPath == null && pngLocator == null) {
            // With neither a path nor a locator, no children are added.
            return
        }
        if (renderer.isDisposed()) {
            cancel()
            return
        }

        mainTask = TaskGroup()
        mainTask.setName("TextureAtlasLoadTask.mainTask")

        // Example: "trees/oak" becomes "trees/<bucket>/oak" and "oak" becomes "<bucket>/oak",
        // where <bucket> is bucketNames[prefixIndex]; only the first slash splits the path.
        if (prefixIndex != -1) {
            val requiredPath = checkNotNull(pngPath)
            var prefix: String? = null
            val firstSeparatorIndex = requiredPath.indexOf("/")
            var suffix: String?
            if (firstSeparatorIndex != -1) {
                prefix = requiredPath.substring(0, firstSeparatorIndex)
                suffix = requiredPath.substring(firstSeparatorIndex + 1)
            } else {
                suffix = requiredPath
            }
            pngPath = ScreenDensity.INSTANCE.bucketNames[prefixIndex] + "/" + suffix
            if (prefix != null) pngPath = prefix + "/" + pngPath
        }
        if (pngPath != null) {
            if (pngExtension == "png") {
                this.pngPath = pngPath + ".png"
            }
            this.pngPath?.let {
                var pngTask = MpBitmapTextureLoadTaskFactory.createBitmapLoadTaskForLocator(renderer, UrlPath(it))
                pngTask.setPriority(priority)
                pngTask.setIndex(qualityLevel)
                textureTask = pngTask
                mainTask.add(pngTask)
            }
            // Built from the name without ".png", for example "trees/<bucket>/oak.bin".
            val binLoadTask = FbLoader.load(UrlPath("$pngPath.bin"), "FbTextureAtlas")
            mainTask.add(binLoadTask)
            this.binLoadTask = binLoadTask
        } else {
            pngLocator?.let {
                setName("TextureAtlasLoadTask, pngResourceId=" + pngLocator)
                var pngTask = MpBitmapTextureLoadTaskFactory.createBitmapLoadTaskForLocator(renderer, pngLocator)
                pngTask.setPriority(priority)
                pngTask.setIndex(qualityLevel)
                // cyclic is applied only in this locator branch.
                pngTask.setLoaded(cyclic)
                textureTask = pngTask
                mainTask.add(pngTask)

                val binLoadTask = FbLoader.load(checkNotNull(binLocator), "FbTextureAtlas")
                mainTask.add(binLoadTask)
                this.binLoadTask = binLoadTask
            }
        }
        mainTask.onFinishCallback = finishCallback

        add(mainTask)
    }

    fun requestAtlas(callback: AtlasCallback) {
        deliverAtlas(callback)
    }

    fun setCyclic(cyclic: Boolean) {
        this.cyclic = cyclic
    }

    companion object {
    }
}
