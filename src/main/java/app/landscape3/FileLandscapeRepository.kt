/*
 * Lists landscapes kept as plain files in one category folder, either folders holding
 * landscape.ywlj or .yla zip archives, and reads each manifest only when asked. loadItems first
 * migrates author storage when needed, then scans the folder, makes one item per visible file
 * keyed by its file uri, sorts newest first and keeps the entries in items. loadViewItemInfo runs
 * one task per id that finds that entry, reads and parses its manifest, posts it into
 * LandscapeInfoCollection and hands a filled item to the callback. The companion builds items from
 * an already known info, deletes landscapes and works out thumbnail file paths, which
 * DocumentsLandscapeRepository also uses.
 */
package app.landscape3

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.state.Devices
import app.diagnostics.CrashReporter
import app.globals.SafStorage
import app.pritavan.LandscapeItem
import app.menu.Permission
import app.res.ThumbnailNames as LandscapeFileNames
import app.util.ThreadChecks
import app.landscape.migration.LandscapeIdReplacer as LandscapeIdRemapper
import app.landscape3.FileMigration as LandscapeStorageMigration
import rs.lib.mp.event.Event
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.PathUtils
import rs.lib.mp.file.FileIo
import rs.lib.mp.file.ZipArchive
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.task.Task
import rs.lib.mp.task.ResultTask
import rs.lib.mp.task.ValueTask
import yo.lib.mp.model.Disk
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeUtils

/**
 * Loads items from the file system.
 */
class FileLandscapeRepository(private val category: String) :
    LandscapeRepository2() {
    private val logTag = "FileLandscapeRepository::" + category
    private var forceRefresh = false
    /**
     * Read in loadItem: while false, loaded names are never marked visible.
     */
    private var skipEmptyName = false
    /**
     * Entries from the last scan, cleared and refilled in place by loadItems; loadItem looks ids
     * up here.
     */
    private var items: ArrayList<LandscapeEntry> = arrayListOf()
    /**
     * Tasks in flight by landscape id; a repeat request for an id already here is dropped and its
     * callback never runs.
     */
    private val pendingLoads = mutableMapOf<String, Task>()

    init {
        Log2.log(logTag, "INIT")
    }

    /**
     * An unknown category throws here, on first use by loadItems or containsLandscape, not in the
     * constructor.
     */
    private fun storageDir(): FilePath {
        return when (category) {
            "author" -> LandscapeUtils.authoredLandscapesDir
            "recent" -> FilePath(Disk.getStorageDirPath(4))
            else -> throw IllegalArgumentException("Unexpected category $category")
        }
    }

    private fun loadItem(item: LandscapeItem): LandscapeItem? {
        ThreadChecks.checkThread()
        
        // Ids not found in the last scan return null, so the callback is skipped.
        val entry = items.firstOrNull { it.item.landscapeId == item.landscapeId } ?: return null
        val file = entry.file

        val manifestToc: String?
        if (file.isDirectory2()) {
            // manifest file
            val manifestPath = file.path + "/landscape.ywlj"
            // Folder form: the manifest is landscape.ywlj inside it; a failed read is logged and
            // yields null.
            manifestToc = FileIo.readText(manifestPath)
            if (manifestToc == null) {
                Log2.error("manifest file load error, path=$manifestPath")
                return null
            }
        } else {
            // zip file
            val extension = PathUtils.getExtension(file.path)?.lowercase()
            // The check ignores case, so "Hill.YLA" passes and "hill.zip" is logged and rejected.
            val landscapeZipExtension = "yla".lowercase()
            if (extension != landscapeZipExtension) {
                Log2.error("Unexpected landscape file, path=" + file.path)
                return null
            }
            // Zip form: the manifest text comes back in content.message; when it is null the load
            // ends with null and no log.
            val content = ZipArchive.readEntryFromFile(file, "landscape.ywlj")
            manifestToc = content.message
            if (manifestToc == null) return null
        }
        // When the text does not parse, the manifest stays empty and unsealed, and the hasManifest
        // check below rejects it.
        val j = JsonUtil.parseObject(manifestToc)
        val manifest = LandscapeManifest()
        if (j != null) {
            manifest.readJson(j)
            manifest.seal()
        }
        if (DebugFlags.isVerboseLog) {
            Log2.log(
                logTag, "manifest loading ok=" +
                        (j != null && manifest.views.isNotEmpty()) +
                        " for " + file.path
            )
        }
        // The info takes the requested item's id, which is the file uri built in loadItems.
        val info = LandscapeInfo(item.landscapeId)
        info.manifest = manifest
        if (!info.hasManifest) {
            Log2.error("loadItems: ERROR manifest not loaded ${file.path}")
            return null
        }

        cacheInfo(info)

        val updatedItem: LandscapeItem = LandscapeItem(item.categoryId, item.landscapeId)
        updatedItem.info = info
        val fileDate = file.lastModified2()
        updatedItem.setTimestamp(fileDate)
        // Only author landscapes on non-scoped storage get a thumbnail; otherwise thumbnailUrl
        // stays unset.
        if (category == "author" && !Devices.isScopedStorage()) {
            updatedItem.thumbnailUrl = "file://" + storageFileFor(info).path
        }

        var name = file.getName2()
        // Remove .yla extension if present, but keep the name
        if (name.let { it.endsWith(".yla") }) {
            // Strips the archive extension: "Hill.yla" becomes "Hill", and folder names stay as
            // they are.
            name = name.substring(0, name.length - 4)
        }
        updatedItem.name = name
        // True only when skipEmptyName is set and the name is not empty; for example, name "Hill"
        // with skipEmptyName false stays hidden.
        updatedItem.isNameVisible = skipEmptyName && (name != null && name.isNotEmpty())
        updatedItem.isLoaded = true
        return updatedItem
    }

    override fun containsLandscape(landscapeId: String): Boolean {
        return landscapeId.startsWith("file://" + storageDir().path)
    }

    override fun loadItems(): List<LandscapeItem> {
        val migration = LandscapeStorageMigration()
        // Migration runs only for "author". A failure is reported but the scan still goes ahead,
        // and renamed ids are remapped later on the thread controller.
        if (migration.isRequired() && category == "author") {
            Log2.log(logTag, "loadInfoAndViewItems: performing migration")
            val ok = migration.migrate()
            Log2.log(logTag, "loadInfoAndViewItems: finished ok=" + ok)
            if (!ok) {
                CrashReporter.report(IllegalStateException("Landscape migration failed"))
            }
            val viewItemInfos = migration.getRenamedIds()
            if (viewItemInfos.isNotEmpty()) {
                App.threadController().post {
                    LandscapeIdRemapper.remap(viewItemInfos)
                }
            }
        }

        val entries = ArrayList<LandscapeEntry>()
        Log2.log(logTag, "searching for landscape files in " + storageDir().path)
        // A folder that cannot be listed gives an empty list and leaves items from the last scan
        // in place.
        val files = storageDir().listFiles2() ?: return emptyList()
        for (file in files) {
            // skip hidden files
            if (file.getName2().indexOf(".") == 0) {
                continue
            }
            val fullPath = file.path
            // With scoped storage too the id is a file uri (FilePath holds no relative path), as
            // containsLandscape, the card and the author savers take it.
            val id = LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(fullPath)
            val item = LandscapeItem(category, id)
            item.setTimestamp(file.lastModified2())
            item.isLocal = true
            item.isRemovable = true

            entries.add(LandscapeEntry(item, file))
        }

        // newest first
        entries.sortWith(Comparator(FileItemComparator))

        val byLastModified = ArrayList<LandscapeItem>(entries.size)
        for (entry in entries) {
            byLastModified.add(entry.item)
        }
        // The sorted entries replace the old list only after the scan and sort, so lookups see one
        // complete scan.
        items.clear()
        items.addAll(entries)
        return byLastModified
    }

    override fun loadViewItemInfo(item: LandscapeItem, callback: (LandscapeItem) -> Unit) {
        Log2.log(logTag, "loadViewItemInfoAsync: " + item.landscapeId)
        if (pendingLoads.containsKey(item.landscapeId)) {
            return
        }

        // Holds the result in its own field; doRun fills it from loadItem.
        val task = object : ValueTask<LandscapeItem>() {
            private var result: LandscapeItem? = null
            override fun getResult(): LandscapeItem? {
                return result
            }

            public fun setResult(value: LandscapeItem?) {
                result = value
            }

            override fun doRun() {
                val result = loadItem(item)
                setResult(result)
            }
        }
        // Registered before start so a repeat request made during the run is dropped.
        pendingLoads.put(item.landscapeId, task)
        // The pending entry is removed first so the id can load again; a null result skips the
        // callback.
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

    override fun isAvailable(): Boolean {
        // Unrestricted storage is always available. Otherwise the storage permission must be
        // granted, or, for "author" only, SAF must be available.
        if (!Devices.isStorageRestricted()) {
            return true
        }
        return SafStorage.storageMigrator.isGranted(Permission.STORAGE) ||
                (category == "author" && SafStorage.isSafAvailable())
    }

    private fun cacheInfo(info: LandscapeInfo) {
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

    fun setSkipEmptyName(value: Boolean) {
        skipEmptyName = value
    }

    class LandscapeEntry(val item: LandscapeItem, val file: FilePath)

    private object FileItemComparator : (LandscapeEntry, LandscapeEntry) -> Int {
        override fun invoke(o1: LandscapeEntry, o2: LandscapeEntry): Int {
            val lastModified1 = o1.item.getTimestamp()
            val lastModified2 = o2.item.getTimestamp()
            return if (lastModified1 < lastModified2) 1
            else if (lastModified1 == lastModified2) 0
            else -1
        }
    }

    companion object {
        /**
         * Builds an item from an info already in memory, stamped with the current time instead of
         * a file date. The debug suffixes replace the name rather than add to it, so when both
         * apply only "(nosky)" remains, as in "Hill (nosky)". Its name is shown only in landscape
         * debug.
         */
        private fun buildItem(category: String, info: LandscapeInfo): LandscapeItem {
            val id = checkNotNull(info.id)
            val result = LandscapeItem(category, id)
            result.info = info
            result.setTimestamp(App.now())
            result.name = info.manifest.name
            if (DebugFlags.isLandscapeDebug && info.defaultView.manifest.wasSkyAutoMasked) {
                result.name = info.manifest.name + " (auto)"
            }
            if (DebugFlags.isLandscapeDebug && !info.defaultView.manifest.wantSky) {
                result.name = info.manifest.name + " (nosky)"
            }
            result.setNew(false)
            result.isNameVisible = DebugFlags.isLandscapeDebug
            return result
        }

        /**
         * Unlike loadItem, this always sets the thumbnail path, whatever the category or storage
         * mode.
         */
        fun createItem(category: String, landscapeInfo: LandscapeInfo): LandscapeItem {
            val item = buildItem(category, landscapeInfo)
            item.thumbnailUrl = "file://" + storageFileFor(landscapeInfo).path
            return item
        }

        fun deleteLandscape(item: LandscapeItem): Boolean {
            // Throws if the item has no info or the info has no local path; that path is deleted
            // as a whole.
            val landscapeInfo = checkNotNull(item.info)
            val manifestPath = checkNotNull(landscapeInfo.localPath)
            val landscapeDir = FilePath(manifestPath)
            val yes = landscapeDir.delete2()
            if (yes) {
                // The shared repository drops the landscape only after the files are actually
                // deleted.
                YoModel.landscapeRepo.removeLandscape(item.landscapeId)
                return true
            }
            // otherwise something wrong, log it
            Log2.warning("landscape deleted yes=$yes, $manifestPath")
            return false
        }

        /**
         * The thumbnail file sits in storage folder 3 under a name taken from the info, so the
         * same info always maps to the same file.
         */
        fun storageFileFor(landscapeInfo: LandscapeInfo): FilePath {
            val storageDir = Disk.getStorageDirPath(3)
            val name = LandscapeFileNames.fileNameFor(landscapeInfo)
            return FilePath(storageDir, name)
        }
    }
}
