/*
 * Opens a landscape archive named by a URI as a composite task. doInit finds the landscape's info
 * in the shared collection by the URI string, and registers a new info if none is there. If that
 * info already has a manifest, the state is finalized at once; otherwise a ManifestLoaderTask
 * child is added. That child reads the archive when it runs, and ManifestFinishHandler, subscribed
 * to its finish signal, stores any manifest found on the info and then finalizes manifestState,
 * which callers read for success, copy need and content-scheme use.
 */
package app.landscape4

import android.content.Context
import android.net.Uri
import app.host.YoHost
import java.util.zip.ZipInputStream
import landscape2.LandscapeState
import app.common.Log2
import app.diagnostics.CrashReporter as ErrorReporter
import rs.lib.mp.event.Event
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.ValueTask
import streams.StreamHelper as StreamOpener
import app.util.ThreadChecks
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeManifestIo

class OpenLandscapeTask(private val uri: Uri) : CompositeTask() {
    private var landscapeInfo: LandscapeInfo? = null
    var manifestState = LandscapeState()
        private set

    /**
     * Returns the parsed manifest or null. A missing stream or an exception also replaces
     * manifestState with a fresh failed state, but reaching the end of the archive with no match
     * returns null without touching it.
     */
    private fun loadManifest(): LandscapeManifest? {
        ThreadChecks.check()
        val stream = StreamOpener.openStream(this.context, this.uri)
        var zipInputStream: ZipInputStream? = null
        if (stream == null) {
            val s = LandscapeState()
            s.isSuccess = false
            s.errorCode = -1
            manifestState = s
            return null
        }
        zipInputStream = ZipInputStream(stream)
        // Every path in the try returns, so the loop body runs once, and the finally closes the
        // archive on each of those paths, including a successful parse.
        while (true) {
            try {
                // Looks for the manifest entry inside the archive
                while (true) {
                    val entry = zipInputStream.nextEntry
                        ?: return null
                    // Case-sensitive substring match; the first matching entry wins and is parsed
                    // straight from the zip stream.
                    val match = entry.name.contains("ywlj", false)
                    if (match) {
                        return LandscapeManifestIo.loadJson(zipInputStream)
                    }
                    zipInputStream.closeEntry()
                }
            } catch (e: Exception) {
                ErrorReporter.report(e)
                val s = LandscapeState()
                s.isSuccess = false
                manifestState = s
                return null
            } finally {
                runCatching { zipInputStream?.close() }
            }
        }
    }

    /**
     * Finalizes whatever object manifestState holds at call time: it succeeds only if the info has
     * a manifest, in which case no copy is needed and the content-scheme flag is recorded.
     */
    private fun updateManifestState() {
        val s = manifestState
        s.isSuccess = true
        val info = landscapeInfo
        if (info != null && info.hasManifest) {
            val s2 = manifestState
            s2.needsCopy = false
            s2.isContentUri = this.uri.scheme == "content"
        } else {
            s.isSuccess = false
        }
    }

    override fun doInit() {
        Log2.d(TAG, "opening $uri ...")
        val landscapeId = uri.toString()
        val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: LandscapeInfo(landscapeId)
        landscapeInfo = info
        // Registers only when absent, so an info already in the collection is reused with its
        // manifest intact.
        if (LandscapeInfoCollection.getOrNull(landscapeId) == null) {
            LandscapeInfoCollection.put(info)
        }
        manifestState.landscapeInfo = info
        if (!info.hasManifest) {
            val loader = ManifestLoaderTask(this)
            loader.onFinishSignal.subscribe(ManifestFinishHandler(loader, this, info))
            add(loader)
        } else {
            updateManifestState()
        }
    }

    private val context: Context
        get() = YoHost.getInstance().getContext()

    class ManifestLoaderTask internal constructor(
        private val owner: OpenLandscapeTask,
    ) : ValueTask<LandscapeManifest?>() {
        private var manifest: LandscapeManifest? = null

        override fun doRun() {
            manifest = owner.loadManifest()
        }

        override fun getResult(): LandscapeManifest? {
            return manifest
        }
    }

    private class ManifestFinishHandler(
        private val loader: OpenLandscapeTask.ManifestLoaderTask,
        private val task: OpenLandscapeTask,
        private val info: LandscapeInfo,
    ) : Function1<Event, Unit> {
        override fun invoke(event: Event) {
            val manifest = loader.getResult()
            if (manifest != null) {
                info.setManifest(manifest)
            }
            task.updateManifestState()
        }
    }

    companion object {
        private const val TAG = "OpenLandscapeTask"
    }
}
