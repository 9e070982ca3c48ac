/*
 * Loads landscape thumbnails through Picasso and makes missing local ones from the landscape
 * itself. loadThumbnail sends content and local landscapes to loadLocal, skips remote ones while
 * offline, and sends the rest to loadFromUrl. If a local load fails, createThumbnail runs a
 * ThumbnailTask and then dispatches a ThumbnailReadyEvent so the caller can load the item again.
 * Remote loads that end, with success or error, are counted, and loadedSignal fires once on the
 * main thread when the second distinct URL ends. URLs kept in pendingTags are cancelled on
 * dispose, and a shared timer can later clear their cached images.
 */
package thumbnail

import com.squareup.picasso.RequestCreator

import android.widget.ImageView

import android.content.Context
import android.net.Uri
import android.os.Handler
import app.common.DebugFlags
import app.http.HttpConfig
import app.pritavan.LandscapeItem
import app.res.DimenRes
import app.res.ServerInfoDrawables
import app.sound.DelayTimer
import app.util.ThreadChecks
import collection.ListUtils
import com.squareup.picasso.Callback
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import app.common.AppContext
import app.log.Logger
import rs.lib.mp.event.Signal
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.fromLambda
import rs.lib.mp.pixi.Point2
import transform.CropTransformation
import yo.lib.mp.model.landscape.LandscapeInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

abstract class LandscapeThumbnailLoader(context: Context) {
    private var disposed = false
    /**
     * The main-thread handler used to post loadedSignal.
     */
    private val handler: Handler = AppContext.instance.get().mainHandler
    /**
     * Holds thumbnail URLs and generated file URIs; they serve as Picasso tags to cancel and as
     * URIs to invalidate.
     */
    private val pendingTags = ArrayList<String>()
    /**
     * Thumbnail-making tasks keyed by thumbnail URL, so each URL has at most one task running.
     */
    private val activeTasks: MutableMap<String, ThumbnailTask> = ConcurrentHashMap()
    val loadedSignal = Signal<Any?>()
    /**
     * Posted by notifyQueued; it dispatches loadedSignal with a null value.
     */
    private val disposeRunnable = Runnable { loadedSignal.dispatch(null) }
    val events = Signal<ThumbnailReadyEvent>()

    /** The same as events, under the organizer's name. */
    @JvmField
    val thumbnailReadySignal = events

    /** Dispatched when the dispose timer started by startDisposeTimer fires, unless disposed before. */
    @JvmField
    val disposeTimerSignal = Signal<Any?>()
    /**
     * Distinct remote URLs whose download has ended, with success or error.
     */
    private val queuedUrls = HashSet<String>()
    private val requests = HashMap<String, DownloadCallback>()
    var transformation: Transformation? = null
    var transformEnabled = true
    private var cacheEnabled = true
    var placeholderResId = ServerInfoDrawables.placeholder
    /**
     * Must be set before any load or thumbnail creation, because each of them reads it.
     */
    lateinit var thumbnailSize: Point2
    val picasso: Picasso
        get() = Picasso.get()
    
    private val defaultTransform: CropTransformation

    protected fun createThumbnail(blockIndex: Int, viewItem: LandscapeItem) {
        Logger.info("LandscapeThumbnailLoader", "createThumbnailFromLandscapeArchive: ${viewItem.landscapeId}")

        ThreadChecks.check()

        val info = viewItem.info ?: return
        val thumbUrl = viewItem.thumbnailUrl ?: return
        // A task for this URL is already running; its finish listener removes the entry.
        if (activeTasks.containsKey(thumbUrl)) {
            return
        }

        val thumbUrl2 = viewItem.thumbnailUrl ?: return
        // Local landscapes are read from their file path, and others from their id parsed as a
        // URI.
        val srcUri = if (info.localPath != null) {
            Uri.parse("file://" + info.localPath)
        } else {
            Uri.parse(info.id)
        }
        val bitmapWidth = thumbnailSize.x.roundToInt()
        val bitmapHeight = thumbnailSize.y.roundToInt()
        val srcUrl = thumbUrl2.replace("file://", "")
        val task = ThumbnailTask(srcUri, bitmapWidth, bitmapHeight, info, srcUrl)
        val onFinishSignal = task.onFinishSignal
        // The task entry is removed before the file check, so a failed task does not block a later
        // retry for the same URL.
        onFinishSignal.addPersistentListener(fromLambda(lambda@{ _: Event? ->
            activeTasks.remove(thumbUrl)
            val thumbFile = task.file
            if (thumbFile == null) {
                return@lambda
            }
            Logger.info("LandscapeThumbnailLoader", "onThumbFileReady: $thumbFile")
            if (disposed) {
                return@lambda
            }

            // The generated file's URI is added so that a later cache clear also invalidates it.
            pendingTags.add("file://" + thumbFile.absolutePath)
            val event = ThumbnailReadyEvent(blockIndex, viewItem)
            events.dispatch(event)
        }))
        activeTasks[thumbUrl] = task
        task.start()
    }

    fun dispose(clearLocal: Boolean) {
        ThreadChecks.check()
        // Setting the flag first makes running tasks and notifyQueued do nothing after this point.
        disposed = true
        events.removeAll()
        loadedSignal.removeAll()
        disposeTimerSignal.removeAll()
        cancelAll()
        if (clearLocal) {
            // clearCache acts only while a shared dispose timer exists; otherwise nothing is
            // cleared.
            clearCache(picasso, pendingTags)
        }
    }

    private fun cancelAll() {
        // Only requests from loadFromUrl carry a tag, so loads started by loadLocal are not
        // cancelled here.
        for (tag in pendingTags) {
            picasso.cancelTag(tag)
        }
    }

    /**
     * The lateinit property already creates a setThumbnailSize JVM setter with the same signature,
     * so this method takes another JVM name.
     */
    @JvmName("changeThumbnailSize")
    fun setThumbnailSize(size: Point2) {
        thumbnailSize = size
    }

    fun requestThumbnail(index: Int, item: LandscapeItem, imageView: ImageView) = loadThumbnail(index, item, imageView)

    /**
     * Loads an item's thumbnail into an image view.
     */
    fun loadThumbnail(index: Int, item: LandscapeItem, imageView: ImageView) {
        loadThumbnail(index, item, object : ThumbnailListener {
            override fun prepare(placeholderResId: Int) {
                // A placeholder id of 0 means the view keeps its current image.
                if (placeholderResId != 0) imageView.setImageResource(placeholderResId)
            }

            override fun load(creator: RequestCreator, callback: Callback) {
                creator.into(imageView, callback)
            }
        })
    }

    protected fun loadThumbnail(blockIndex: Int, item: LandscapeItem, listener: ThumbnailListener) {
        ThreadChecks.check()

        val thumbUrl = item.thumbnailUrl
        if (thumbUrl == null) return
        // The URL is recorded before routing, so it is cancelled and cleared later even if no load
        // is started.
        if (!pendingTags.contains(thumbUrl)) {
            pendingTags.add(thumbUrl)
        }
        if (LandscapeInfo.isContentUrl(item.landscapeId)) {
            loadLocal(blockIndex, item, listener)
            return
        }

        val info = item.info
        if (info != null) {
            // A landscape with info but a null id throws IllegalStateException.
            val infoId = info.id ?: throw IllegalStateException("Required value was null.".toString())
            if (LandscapeInfo.isLocal(infoId)) {
                loadLocal(blockIndex, item, listener)
                return
            }
        }

        // While offline, remote landscapes are skipped completely and the listener is never
        // prepared.
        if (HttpConfig.isOffline && LandscapeInfo.isRemote(item.landscapeId)) {
            return
        }
        loadFromUrl(thumbUrl, listener)
    }

    private fun notifyQueued(url: String) {
        if (disposed) return
        if (queuedUrls.contains(url)) return
        queuedUrls.add(url)
        // The post happens only when the second distinct URL is added: the first returns with size
        // 1, and the third and later ones return too.
        if (2 != queuedUrls.size) return
        handler.post(this.disposeRunnable)
    }

    private fun loadLocal(blockIndex: Int, block: LandscapeItem, listener: ThumbnailListener) {
        listener.prepare(placeholderResId)
        val callback = object : Callback {
            override fun onSuccess() {
            }

            override fun onError(e: Exception) {
                // If the local image cannot be loaded, a thumbnail is made from the landscape; its
                // ready event prompts the caller to load again.
                this@LandscapeThumbnailLoader.createThumbnail(blockIndex, block)
            }
        }

        val thumbnailCreator = picasso.load(block.thumbnailUrl).centerCrop()
        // memoryPolicy changes the same RequestCreator, so its result need not be assigned.
        if (!cacheEnabled) thumbnailCreator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
        var thumbnailCreator2 = thumbnailCreator.resize(thumbnailSize.x.roundToInt(), thumbnailSize.y.roundToInt())
        if (transformEnabled) {
            thumbnailCreator2 = thumbnailCreator2.transform(transformation ?: defaultTransform)
        }
        val thumbnailCreator3 = thumbnailCreator2.placeholder(placeholderResId)
        listener.load(thumbnailCreator3, callback)
    }

    /**
     * With the cache off, thumbnails are neither read from nor kept in Picasso's memory cache.
     */
    fun setCacheEnabled(value: Boolean) {
        cacheEnabled = value
    }

    private fun loadFromUrl(url: String, listener: ThumbnailListener) {
        val callback = DownloadCallback(url)
        requests[url] = callback
        listener.prepare()
        var url2 = url.replace("assets://", "file:///android_asset/")
        val thumbnailCreator = picasso.load(url2).tag(url).centerCrop()
        if (!cacheEnabled) thumbnailCreator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
        var thumbnailCreator2 = thumbnailCreator.resize(thumbnailSize.x.roundToInt(), thumbnailSize.y.roundToInt())
        if (transformEnabled) {
            thumbnailCreator2 = thumbnailCreator2.transform(transformation ?: defaultTransform)
        }
        val thumbnailCreator3 = thumbnailCreator2.placeholder(placeholderResId)
        listener.load(thumbnailCreator3, callback)
    }

    /**
     * Success and error both count a URL as ended, so a failed download still counts toward
     * loadedSignal.
     */
    private inner class DownloadCallback(private val key: String) : Callback {

        override fun onSuccess() {
            this@LandscapeThumbnailLoader.notifyQueued(key)
        }

        override fun onError(e: Exception) {
            Logger.error("LandscapeThumbnailLoader", "download: onError $key")
            this@LandscapeThumbnailLoader.notifyQueued(key)
        }
    }

    init {
        // A new loader stops any dispose timer left by an earlier one, so that timer's cache clear
        // does not run during this loader's loads.
        val timer = disposeTimer
        if (timer != null) {
            Logger.info("LandscapeThumbnailLoader", "init: removing dispose timer")
            timer.stop()
            timer.onTick.clear2()
            disposeTimer = null
        }

        val padding = context.resources.getDimensionPixelSize(DimenRes.thumbnailPadding)
        this.defaultTransform = CropTransformation(padding, 0, CropTransformation.Side.ALL)
    }

    companion object {
        /**
         * Shared by every instance, so the timer set most recently is the one that clearCache and
         * init act on.
         */
        private var disposeTimer: DelayTimer? = null

        private fun clearCache(picasso: Picasso, pendingItems: List<String>) {
            Logger.info("LandscapeThumbnailLoader", "clearCache: items ${pendingItems.size}")
            val timer = disposeTimer
            // The timer is stopped and cleared before items are invalidated, so one timer causes
            // at most one clear.
            if (timer != null) {
                timer.stop()
                disposeTimer = null
                if (pendingItems.isNotEmpty()) {
                    ListUtils.forEachAsync(pendingItems, ClearCacheTask(picasso))
                }
                Logger.info("LandscapeThumbnailLoader", "clearCache: finished")
            }
        }
    }

    /**
     * index and viewItem are other names for position and item and read and write the same fields.
     */
    class ThumbnailReadyEvent(@JvmField var position: Int, @JvmField var item: LandscapeItem) : Event("thumbnailReady") {
        var index: Int
            get() = position
            set(value) {
                position = value
            }

        var viewItem: LandscapeItem
            get() = item
            set(value) {
                item = value
            }
    }

    /**
     * Keeps the list it was given instead of a copy, so URLs added to pendingTags before the timer
     * fires are cleared too.
     */
    protected class CacheClearListener(myPicasso: Picasso, myItems: List<String>) : EventListener<Event> {
        private val items = myItems
        private val picasso = myPicasso
        
        override fun onEvent(event: Event?) {
            clearCache(picasso, items)
        }
    }


    fun startDisposeTimer() {
        Logger.info("LandscapeThumbnailLoader", "startDisposeTimer: ...")

        ThreadChecks.check()
        // The delay is 10 minutes, or 10 seconds when DebugFlags.fastTimer is on.
        val disposeDelay = if (DebugFlags.fastTimer) TimeUnit.SECONDS else TimeUnit.MINUTES
        val disposeTimer = DelayTimer(disposeDelay.toMillis(10L), 1)
        val cacheClearListener = CacheClearListener(picasso, pendingTags)
        disposeTimer.onTick.addListener(cacheClearListener)
        // After the cache clear listener, disposeTimerSignal tells outside listeners that the
        // timer has fired.
        disposeTimer.onTick.addLambda { disposeTimerSignal.dispatch(null) }
        disposeTimer.start()
        LandscapeThumbnailLoader.disposeTimer = disposeTimer
    }


    private class ClearCacheTask(private val picasso: Picasso) : ListUtils.ItemTask<String>() {
        override fun run() {
            // Removes this URI's image from Picasso's memory cache, so the next load reads it
            // again.
            picasso.invalidate(Uri.parse(item))
        }
    }
}
