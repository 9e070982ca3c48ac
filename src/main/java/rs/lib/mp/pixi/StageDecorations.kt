package rs.lib.mp.pixi

import rs.lib.mp.task.EmptyTask
import rs.lib.mp.task.Task

/**
 * The numbered pictures a landscape lays over the stage for a promotional shot, in a container
 * above the landscape. Their art is missing: each is a plain placeholder quad, its shade set by
 * its number; nothing is loaded, so the container is ready at once.
 */
class StageDecorations : DisplayContainer() {
    private val loadTask: Task = EmptyTask()

    fun isLoaded(): Boolean = true

    fun getLoadTask(): Task = loadTask

    fun createDecoration(index: Int): Decoration {
        val quad = ColorQuad()
        quad.setSize(PLACEHOLDER_WIDTH, PLACEHOLDER_HEIGHT)
        val shade = (0x40 + index * 0x18) and 0xff
        quad.setColor((shade shl 16) or (shade shl 8) or shade)
        return Decoration(index, quad)
    }

    class Decoration(val index: Int, private val content: TextureSprite) : DisplayContainer() {
        init {
            addChild(content)
        }

        fun getContent(): TextureSprite = content
    }

    companion object {
        private const val PLACEHOLDER_WIDTH = 400f
        private const val PLACEHOLDER_HEIGHT = 200f
    }
}
