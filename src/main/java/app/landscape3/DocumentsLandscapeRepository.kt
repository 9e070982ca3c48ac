/*
 * Lists the landscape documents in one storage-access-framework folder, picked by category
 * ("author" or "recent"), and reads each one's manifest only when asked. loadItems lists the
 * folder, makes a bare LandscapeItem per document keyed by its uri string, sorts them newest first
 * and keeps the entries in items. loadViewItemInfo then runs one task per id that finds that id in
 * items, reads the manifest and passes a filled item to the callback. loadItems must therefore run
 * before loadViewItemInfo for an id, or the task yields null and the callback never runs.
 */
package app.landscape3

import actionmenu.ManifestReader
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.common.App
import app.common.ContextHolder
import app.common.DebugFlags
import app.common.Log2
import app.common.AppContext
import app.globals.AppServices
import streams.StreamHelper
import app.pritavan.LandscapeItem
import app.util.ThreadChecks
import rs.lib.mp.event.Event
import rs.lib.mp.task.Task
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.ValueTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.saf.LandscapeStorage

class DocumentsLandscapeRepository(private val category: String) :
    LandscapeRepository2() {
    private val logTag = "DocumentsLandscapeRepository::" + category
    private var forceRefresh = false
    private var scanning = false
    /**
     * Entries from the last successful loadItems, replaced as a whole each scan; loadItemInfo
     * searches it by landscape id.
     */
    private var items: List<LandscapeEntry> = ArrayList()
    /**
     * Tasks in flight, keyed by landscape id; a second request for an id already here is dropped
     * and its callback never runs.
     */
    private val pendingLoads = mutableMapOf<String, Task>()
    private lateinit var categoryDir: String

    init {
        Log2.log(logTag, "INIT")
        // storageDirType throws for any category other than "author" or "recent", so such a
        // repository fails at construction.
        initCategoryDir()
    }

    /**
     * Maps "author" to MY and "recent" to IMPORTED; any other category throws an Error.
     */
    private fun storageDirType(): LandscapeStorage.StorageDirType {
        return when (category) {
            "author" -> LandscapeStorage.StorageDirType.MY
            "recent" -> LandscapeStorage.StorageDirType.IMPORTED
            else -> throw Error("NOT supported " + category)
        }
    }

    override fun isAvailable(): Boolean {
        return AppServices.landscapeStorage.isInitialized()
    }

    override fun loadItems(): List<LandscapeItem> {
        ThreadChecks.checkThread()
        val t0 = App.now()
        val landscapeStorage = AppServices.landscapeStorage
        // Returns early without touching items, so later loadViewItemInfo calls still resolve
        // against the previous scan.
        if (!landscapeStorage.isInitialized()) {
            return emptyList()
        }

        // A null folder also yields an empty list and leaves items unchanged.
        val dirPath = landscapeStorage.findOrCreateDir(LandscapeStorage.fromString(categoryDir)) ?: return emptyList()
        Log2.log(logTag, "searching for landscape files in " + dirPath.uri)
        val children = dirPath.listFiles()
        Log2.log(logTag, "loadInfoAndViewItems: getting files finished in ${App.now() - t0} ms")

        val entries = ArrayList<LandscapeEntry>()
        children.forEach { file ->
            val uri = file.uri
            val id = uri.toString()
            val item = LandscapeItem(category, id)
            // The document's last-modified time is what the newest-first sort orders by.
            item.setTimestamp(file.lastModified())
            item.isLocal = true
            item.isRemovable = true

            entries.add(LandscapeEntry(item, file))
        }
        Log2.log(logTag, "loadInfoAndViewItems: created items in ${App.now() - t0} ms")

        // newest first
        entries.sortWith(Comparator(DocumentItemComparator))

        val viewItems = ArrayList<LandscapeItem>(entries.size)
        for (entry in entries) {
            viewItems.add(entry.item)
        }
        // items is replaced only after listing and sorting finish, so loadItemInfo never sees a
        // half-built list.
        items = entries

        Log2.log(logTag, "loadInfoAndViewItems: finished in ${App.now() - t0} ms")
        return viewItems
    }

    override fun containsLandscape(landscapeId: String): Boolean {
        val landscapeStorage = AppServices.landscapeStorage
        if (!landscapeStorage.isInitialized()) return false
        // Decides membership from the id and this category's folder type alone, so it works before
        // any scan.
        return landscapeStorage.checkDirType(landscapeId, storageDirType())
    }

    override fun loadViewItemInfo(item: LandscapeItem, callback: (LandscapeItem) -> Unit) {
        Log2.log(logTag, "loadViewItemInfoAsync: " + item.landscapeId)
        if (pendingLoads.containsKey(item.landscapeId)) {
            return
        }

        // Holds the result in its own field; doRun fills it from loadItemInfo.
        val task = object : ValueTask<LandscapeItem>() {
            private var result: LandscapeItem? = null
            override fun getResult(): LandscapeItem? {
                return result
            }

            public fun setResult(value: LandscapeItem?) {
                result = value
            }

            override fun doRun() {
                val result = loadItemInfo(item)
                setResult(result)
            }
        }
        // Registered before start so that a repeat request made while the task runs is dropped.
        pendingLoads.put(item.landscapeId, task)
        // The pending entry is removed first so the id can be requested again; a null result (id
        // not in items, or unreadable manifest) means the callback is not called.
        task.onFinishSignal.add { e: Event ->
            pendingLoads.remove(item.landscapeId)
            val loadedItem: LandscapeItem? = task.getResult()
            loadedItem?.let { callback.invoke(it) }
        }
        task.start()
    }

    override fun removeItem(landscapeItem: LandscapeItem): Boolean {
        return deleteLandscape(landscapeItem)
    }

    private fun initCategoryDir() {
        categoryDir = storageDirType().value
    }

    private fun loadItemInfo(landscapeItem: LandscapeItem): LandscapeItem? {
        ThreadChecks.checkThread()

        // Only ids from the last loadItems can load; any other id returns null.
        val entry = items.firstOrNull { it.item.landscapeId == landscapeItem.landscapeId } ?: return null
        val file = entry.file

        val manifestReader = ManifestReader()
        val context = AppContext.getContext()
        val helper = StreamHelper(context)
        val info = manifestReader.readManifest(helper, file.uri) ?: return null
        // Posts the manifest into the shared collection before the item is built.
        cacheInfo(info)

        val id = file.uri.toString()
        val item = LandscapeItem(category, id)
        item.info = info
        item.setTimestamp(file.lastModified())

        // The thumbnail is a local file named from the info, shared with FileLandscapeRepository.
        val filePath = FileLandscapeRepository.storageFileFor(info)
        item.thumbnailUrl = "file://" + filePath.getPath()
        var name = file.name
        // Remove .yla extension if present, but keep the name
        if (name != null && name.endsWith(".yla")) {
            // For example "Beach.yla" becomes "Beach"; a null name stays null.
            name = name.substring(0, name.length - 4)
        }

        item.name = name
        // Debug suffixes are appended, so both can apply, as in "Beach (auto) (nosky)".
        if (DebugFlags.isLandscapeDebug && info.defaultView.manifest.wasSkyAutoMasked) {
            item.name += " (auto)"
        }
        if (DebugFlags.isLandscapeDebug && !info.defaultView.manifest.wantSky) {
            item.name += " (nosky)"
        }
        item.isLoaded = true

        return item
    }

    private fun cacheInfo(info: LandscapeInfo) {
        // Runs later on the thread controller; a cached info with the same id keeps its object and
        // only gets the new manifest, else the info is added; a null id throws there.
        App.threadController().post {
            val v = LandscapeInfoCollection.getOrNull(checkNotNull(info.id))
            if (v == null) {
                LandscapeInfoCollection.put(info)
            } else {
                v.manifest = info.manifest
            }
        }
    }

    fun setForceRefresh(value: Boolean) {
        forceRefresh = value
    }

    fun setScanning(value: Boolean) {
        scanning = value
    }

    class LandscapeEntry(val item: LandscapeItem, val file: DocumentFile)

    /**
     * Descending by timestamp: it returns 1 when o1 is older, so timestamps 100 and 200 sort as
     * 200, 100.
     */
    private object DocumentItemComparator : (LandscapeEntry, LandscapeEntry) -> Int {
        override fun invoke(o1: LandscapeEntry, o2: LandscapeEntry): Int {
            val lastModified1 = o1.item.getTimestamp()
            val lastModified2 = o2.item.getTimestamp()
            return if (lastModified1 < lastModified2) 1
                else if (lastModified1 == lastModified2) 0
            else -1
        }
    }

    companion object {
        fun deleteLandscape(landscapeItem: LandscapeItem): Boolean {
            // Throws if the item has no info; the info id is parsed as the document uri to delete.
            val landscapeInfo = checkNotNull(landscapeItem.info)
            val uri = Uri.parse(landscapeInfo.id)

            // A uri that gives no DocumentFile returns false without logging.
            val file: DocumentFile = DocumentFile.fromSingleUri(ContextHolder.getContext(), uri) ?: return false
            val yes = file.delete()
            if (yes) {
                // The shared repository drops the landscape only after the document is really
                // deleted.
                YoModel.landscapeRepo.removeLandscape(landscapeItem.landscapeId)
                return true
            }
            // otherwise something wrong, log it
            Log2.warning("landscape deleted yes=$yes, $uri")
            return false
        }
    }
}
