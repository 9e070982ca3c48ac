package app.host

import app.sound.TimeFormat
import rs.lib.mp.file.FilePurgeManager
import yo.lib.mp.model.appdata.PurgeAppdataFilesTask
import yo.lib.mp.model.options.GeneralSettings

/**
 * Purges the expired appdata files, at most once a day. YoHost calls refresh() when the app has
 * been idle for a while after an options save.
 */
class FilesPurgeController {

    fun refresh() {
        val now = TimeFormat.currentGmtMillis()
        if (now < GeneralSettings.nextFilesPurgeGmt) return
        GeneralSettings.nextFilesPurgeGmt = now + TimeFormat.DAY_MS
        FilePurgeManager.schedulePurge(PurgeAppdataFilesTask())
    }
}
