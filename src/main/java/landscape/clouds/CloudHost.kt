package landscape.clouds

import rs.lib.mp.gl.display.Box
import rs.lib.mp.thread.GlThreadController

/**
 * The clouds of a [box] as the spawner sees them: the box's size and play state, its clouds, and
 * the thread the spawns are scheduled on.
 */
class CloudHost(private val box: Box) {
    val clouds = ArrayList<Cloud>()
    val spawner = CloudSpawner(this)

    val width: Float
        get() = box.getWidth()

    val height: Float
        get() = box.getHeight()

    val isPlay: Boolean
        get() = box.isPlay()

    val threadController: GlThreadController
        get() = box.threadController
}
