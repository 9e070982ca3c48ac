/*
 * Stacks a moon_back sprite under a crown sprite, each pivoted at its centre so position and scale
 * apply around the middle; SunBox then positions, scales, tints and fades both layers.
 */
package celestial

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.TextureAtlas
import rs.lib.mp.pixi.TextureSprite

class Sun(atlas: TextureAtlas) : DisplayContainer() {
    val moonBack: TextureSprite
    val crown: TextureSprite

    init {
        name = "Sun"
        moonBack = TextureSprite(atlas.findRegion("moon_back"))
        moonBack.pivotX = moonBack.width / 2f
        moonBack.pivotY = moonBack.height / 2f
        moonBack.scaleX = 1f
        moonBack.scaleY = 1f
        addChild(moonBack)

        crown = TextureSprite(atlas.findRegion("crown"))
        crown.pivotX = crown.width / 2f
        crown.pivotY = crown.height / 2f
        crown.scaleX = 1f
        crown.scaleX = 1f
        addChild(crown)
    }
}
