/*
 * Builds a new landscape directory as a composite task: a manifest named dummy, the wizard's
 * photo, and its mask when one is set. The directory path is made on init from a storage directory
 * and a unique id, and it also serves as the landscape id.
 */
package setup.wizard

import app.common.App
import rs.lib.mp.file.FileIo
import rs.lib.mp.file.FileUtil
import rs.lib.mp.task.CompositeTask
import yo.lib.mp.model.Disk
import yo.lib.mp.model.landscape.LandscapeManifest

class LandscapeSaveTask(private val host: SetupWizard) : CompositeTask() {
    /**
     * Set only in doInit, so reading it or landscapeId before init throws.
     */
    lateinit var dirPath: String

    val landscapeId: String
        get() = dirPath

    @JvmName("requireLandscapeId")
    fun getLandscapeId(): String = landscapeId

    override fun doInit() {
        dirPath = Disk.getStorageDirPath(6) + "/p" + App.uniqueId()
        val manifest = LandscapeManifest()
        manifest.name = "dummy"
        val json = manifest.serializeToString()
        // The manifest is written by an async child task added to this composite.
        this.add(FileUtil.writeTextAsync(dirPath + "/landscape.ywlj", json))

        val photoPath = dirPath + "/photo.jpg"
        // Throws when the wizard has no photo bytes, and the photo is written directly instead of
        // through a child task.
        val photoBytes = host.photoBytes ?: throw IllegalStateException("Required value was null.")
        FileIo.writeBytes(photoPath, photoBytes)
        this.add(null)

        val maskBytes = host.maskBytes
        if (maskBytes != null) {
            FileIo.writeBytes(dirPath + "/mask.png", maskBytes)
            this.add(null)
        }


    }

}
