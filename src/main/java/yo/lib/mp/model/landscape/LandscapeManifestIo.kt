/*
 * Reads a manifest from a stream; if the text does not parse as a JSON object, it returns an
 * empty, unsealed LandscapeManifest rather than null.
 */
package yo.lib.mp.model.landscape

import java.io.InputStream
import rs.lib.mp.file.FileText
import rs.lib.mp.json.JsonUtil

object LandscapeManifestIo {
    @JvmStatic
    fun loadJson(stream: InputStream): LandscapeManifest {
        val jsonText = FileText.readTextStream(stream)
        val json = JsonUtil.parseObjectOrNull(jsonText)
        var manifest = LandscapeManifest()
        if (json != null) {
            manifest.readJson(json)
            manifest.seal()
        }
        return manifest
    }
}
