/*
 * Loads a set of sound clips as one composite task. It checks that each clip's file exists and
 * adds each clip's player as a child task.
 */
package app.task

import app.locale.Localizer
import rs.lib.mp.RsError
import rs.lib.mp.file.FilePath
import rs.lib.mp.file.FileTaskTracker
import rs.lib.mp.task.CompositeTask

open class LoadSoundsTask(
    private val pool: SoundPool,
    private val dir: FilePath,
    val sounds: Array<SoundClip>
) : CompositeTask() {

    override fun doStart() {
        FileTaskTracker.track(this)
        val sounds = this.sounds
        if (sounds.isEmpty()) {
            return
        }
        for (sound in sounds) {
            val path = FilePath(sound.path)
            // The first missing file ends the whole task with a localized error, and clips after
            // it are not added.
            if (!path.exists()) {
                errorFinish(RsError("error", Localizer.translate("Error")))
                return
            }
            this.add(sound.player)
        }
    }

}
