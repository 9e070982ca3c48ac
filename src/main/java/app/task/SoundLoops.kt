package app.task

object SoundLoops {
    /**
     * A looping sound of [path], under the manager's sound assets.
     */
    fun create(manager: SoundManager, path: String): LoopSound = LoopSound(manager, path)
}
