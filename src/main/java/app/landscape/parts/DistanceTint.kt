/*
 * Tints this part's sprite by distance. On attach, on a full context change or on a light change,
 * it applies the distance color transform at 500, using DistanceLight's light name. dob must be a
 * TextureSprite, or the cast throws.
 */
package app.landscape.parts

import observable.LandscapeContextDelta
import rs.lib.mp.pixi.TextureSprite
import yo.lib.mp.gl.landscape.core.LandscapePart

class DistanceTint(name: String) : LandscapePart(name) {

	companion object {

	}

	private fun updateLight() {
		setDistanceColorTransform(dob as TextureSprite, 500f, DistanceLight.getLightName(context))
	}

	override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
		if (delta.all) {
			update()
			return
		}
		if (delta.light) {
			updateLight()
			return
		}
	}

	private fun update() {
		updateLight()
	}

	override fun doAttach() {
		update()
	}

	override fun doPlay(play: Boolean) {}
}
