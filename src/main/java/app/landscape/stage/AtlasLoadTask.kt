/*
 * Loads the texture atlas for the current screen density tier as a child of this composite task.
 * Tier 5 is mapped onto the tier 4 atlas, drawn at a larger scale. After doInit the chosen tier is
 * exposed in quality, and atlas returns a result only once the load has succeeded. A cancelled
 * atlas load marks this task as cancelled too.
 */
package app.landscape.stage

import app.state.LayoutTierCalculator
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.ScreenDensity
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.TaskEvent

class AtlasLoadTask(private val renderer: MpPixiRenderer) : CompositeTask() {
  lateinit var atlasTask: TextureAtlasLoadTask
    private set
  @JvmField
  var quality = 0

  val atlas: TextureAtlas?
    get() = if (!atlasTask.isSuccess) null else atlasTask.atlas

  override fun doFinish(e: TaskEvent) {
    super.doFinish(e)
    if (atlasTask.isCancelled) {
      isCancelled = true
    }
  }


  override fun doInit() {
    var quality = LayoutTierCalculator.dpi
    var scale = 1f
    // Tier 5 uses the tier 4 atlas, scaled up to match
    if (quality == 5) {
      scale = ScreenDensity.INSTANCE.getScale(5) / ScreenDensity.INSTANCE.getScale(4)
      quality = 4
    }
    this.quality = quality
    atlasTask = TextureAtlasLoadTask(renderer, DpiIconMapper.INSTANCE.getUiIconSpec(quality), DpiIconMapper.INSTANCE.getIconSpec(quality), 2)
    atlasTask.setCyclic(true)
    atlasTask.scale = scale
    // The size grows with density: a density scale of 2 gives 2 * 512 = 1024.
    this.atlasTask.qualityLevel = computeAtlasSize(quality)
    add(atlasTask)
  }

  private fun computeAtlasSize(q: Int): Int {
    return (ScreenDensity.INSTANCE.getScale(q) * 512).toInt()
  }


  fun reset() {

  }
}
