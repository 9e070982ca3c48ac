package app.task

import yo.lib.mp.gl.sound.SoundContext

object SoundTaskFactory {
    /**
     * A sound task for the file at [path] (a local path or a "file://" URL).
     */
    fun create(context: SoundContext, path: String): SoundTask = SoundTask(context, path)
}
