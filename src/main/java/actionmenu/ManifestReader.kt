/*
 * Reads a landscape manifest from an archive by stepping through zip entries until landscape.ywlj,
 * then parses its JSON into a LandscapeInfo keyed by the archive uri.
 */
package actionmenu

import android.net.Uri
import app.common.Log2
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import streams.StreamHelper
import rs.lib.mp.file.FileText
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifestIo

class ManifestReader {

    fun readManifest(streamHelper: StreamHelper, uri: Uri): LandscapeInfo? {
        var zip: ZipInputStream? = null
        var entry: ZipEntry? = null
        var info: LandscapeInfo? = null
        try {
            zip = ZipInputStream(streamHelper.open(uri))
            entry = zip.nextEntry
            // The zip stream stays positioned at the matching entry, so loadJson reads only that
            // entry's bytes.
            while (entry != null && entry.name != "landscape.ywlj") {
                entry = zip.nextEntry
            }
            if (entry != null) {
                val manifest = LandscapeManifestIo.loadJson(zip)
                info = LandscapeInfo(uri.toString())
                info.manifest = manifest
            }
        } catch (e: Exception) {
            Log2.logException(e)
            e.printStackTrace()
        } finally {
            FileText.closeQuietly(zip)
        }
        return info
    }
}
