/*
 * Shows the "Angel" container from the sprite tree as a preloaded part and tints it with the light
 * tint at distance 225. The tint is applied on attach and again on every full or light context
 * change.
 */
package landscape.parts

import observable.LandscapeContext
import observable.LandscapeContextDelta
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.SpriteTree
import yo.lib.mp.gl.landscape.core.PreloadSprite

class AngelPart(path: String) : PreloadSprite("landscape/town/angel", path, null) {

    private fun updateLight() {
        // This throws IllegalStateException if the sprite has not been created yet.
        val dob = checkNotNull(dob)
        // The transform is tinted in place and only takes effect on the object once
        // applyColorTransform runs.
        dob.requestColorTransform().let {
            LandscapeContext.applyTint(context, it, 225f, "light")
            dob.applyColorTransform()
        }
    }

    override fun doAttach() {
        super.doAttach()
        updateLight()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        if (delta.fullChange || delta.lightChange) {
            updateLight()
        }
    }

    override fun createSprite(spriteTree: SpriteTree): DisplayContainer {
        return spriteTree.requireDob("Angel") as DisplayContainer
    }

    override fun onSpriteAttached() {
    }

    override fun releaseSprite() {
    }

    override fun isReady(): Boolean {
        return true
    }
}
