package stubs.gl

import android.os.Looper
import app.landscape.stage.LandscapeStage
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.task.Task

/** What the display-tree tests share: the stand-in renderer made with its stage (a plain or a landscape one). */
fun headlessRenderer(width: Int = 800, height: Int = 600, landscape: Boolean = false): HeadlessRenderer {
    val renderer = HeadlessRenderer("test", object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer): Stage = if (landscape) LandscapeStage(renderer) else Stage(renderer)
    })
    renderer.create(width, height)
    return renderer
}

/** Starts [task] and runs the main looper and the frames until it finishes, 10 s at most. */
fun HeadlessRenderer.runTask(task: Task) {
    task.start()
    val end = System.currentTimeMillis() + 10000
    while (!task.isFinished && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        renderFrame()
        Thread.sleep(5)
    }
}
