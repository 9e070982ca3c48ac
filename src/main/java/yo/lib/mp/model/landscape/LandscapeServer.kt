package yo.lib.mp.model.landscape

import collection.SimpleMap
import rs.lib.mp.file.FileDownloadClientTask
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.PathUtils
import rs.lib.mp.file.StorageRoot
import yo.lib.mp.model.YoModel

object LandscapeServer {
    const val SCHEME = "http://"

    private const val THUMB_FILE_NAME = "thumb.jpg"

    /**
     * Must be assigned before addBaseParams runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var defaultParams: SimpleMap<String, String>

    private const val LOCAL_LANDSCAPE_ROOT_PATH = "landscape"

    @JvmStatic
    val cachePath: String
        get() = StorageRoot.cacheDirPath + "/" + LOCAL_LANDSCAPE_ROOT_PATH

    /**
     * Rebuilt on every read from YoModel.rootDomain, so a changed root domain takes effect at
     * once.
     */
    val URL: String
        get() = SCHEME + LANDSCAPE_DOMAIN

    val LANDSCAPE_DOMAIN: String
        get() =
            "landscape." + YoModel.rootDomain

    val LANDSCAPE_BASE_URL: String
        get() = this.URL + "/l"

    val RANDOMISE_LANDSCAPE_SCRIPT_URL: String
        get() = this.URL + "/api/randomize_landscape"

    @JvmStatic
    fun isLandscapeCommentoUrl(url: String?): Boolean = url != null && this.isLandscapeUrl(url) && url.contains("#commento")

    @JvmStatic
    fun isLandscapeUrl(url: String?): Boolean {
        // Prefix match on either scheme, so any path, query or fragment after the host is
        // accepted.
        return url != null && (url.startsWith(
            SCHEME + this.LANDSCAPE_DOMAIN
        ) || url.startsWith(
            "https://" + this.LANDSCAPE_DOMAIN
        ) || url.startsWith(
            "http://photos.skyapp.example"
        )
                || url.startsWith("https://photos.skyapp.example"))
    }

    /**
     * Returns short photo ID.
     */
    @JvmStatic
    fun parseShortId(fullId: String): String {
        // checkNotNull throws IllegalStateException if stripDirectory yields null.
        return checkNotNull(PathUtils.stripDirectory(fullId))
    }

    /**
     * Returns absolute local landscape path without file.
     */
    @JvmStatic
    fun resolveCachePath(shortId: String): String {
        return this.cachePath + "/" + shortId
    }

    /**
     * Returns full URL to a file on a landscape server.
     */
    @JvmStatic
    fun resolvePhotoFileUrl(shortId: String, fileName: String): String {
        return this.LANDSCAPE_BASE_URL + "/" + shortId + "/" + fileName
    }

    /**
     * Returns full photo ID.
     */
    @JvmStatic
    fun resolvePhotoLandscapeId(shortId: String): String {
        // Always uses the fixed photos host over http, one of the prefixes isLandscapeUrl accepts.
        return "http://photos.skyapp.example/l/$shortId"
    }

    /**
     * Returns full thumbnail photo URL.
     */
    @JvmStatic
    fun resolvePhotoThumbnailUrl(shortId: String): String {
        return this.LANDSCAPE_BASE_URL + "/" + shortId + "/" + THUMB_FILE_NAME
    }

    /**
     * Add base parameters as query parameters to the input URL.
     * @param inputUrl specifies the target URL.
     * @return URL with correctly added query parameters.
     */
    fun addBaseParams(inputUrl: String): String {
        var url = inputUrl
        for (key in this.defaultParams.keys()) {
            val value = this.defaultParams.get(key)
            // The separator is chosen per pair: "?" only when the URL has none yet. Example: "a"
            // with {x=1, y=2} gives "a?x=1&y=2".
            val kv = if (url.contains("?")) "&" else "?"
            url += kv + key + "=" + value
        }
        return url
    }

    fun createFileDownloadTask(landscapeId: String, fileName: String): FileDownloadClientTask {
        val uri = this.createFileDownloadUri(landscapeId, fileName)
        val path = this.getLandscapeDirForRemoteLandscape(landscapeId)
        return FileDownloadClientTask(uri, path)
    }

    fun createFileDownloadUri(landscapeId: String, fileName: String): String {
        return this.resolvePhotoFileUrl(this.parseShortId(landscapeId), fileName)
    }

    @JvmStatic
    fun getLandscapeDirForRemoteLandscape(landscapeId: String): FilePath {
        return FilePath(this.resolveCachePath(this.parseShortId(landscapeId)))
    }

    fun createNativeLandscapeCoverDownloadUri(shortId: String): String {
        return "http://appdata." + YoModel.rootDomain + "/landscape/cover/" + shortId + ".jpg"
    }

    @JvmStatic
    fun getShortId(landscapeId: String): String {
        // a landscape built into the app has its comments and server info under its short id too ("town")
        if (NativeLandscapeIds.isNative(landscapeId)) return NativeLandscapeIds.findShortId(landscapeId)
        val i = landscapeId.lastIndexOf("/")
        // Unlike parseShortId, any other id with no "/" throws IllegalStateException.
        check(i != -1) { "/ not found in ${landscapeId}" }
        return landscapeId.substring(i + 1)
    }
}
