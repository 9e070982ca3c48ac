/*
 * Lays out three texture sprites as a bar that stretches along the orientation given by the
 * textures. The constructor derives the unscaled middle length from the full texture minus both
 * caps, places the pieces at their unscaled offsets and sizes the container to the scaled texture.
 * invalidate then recomputes positions and scale factors from the current width and height.
 * Orientations other than "horizontal" and "vertical" leave middleLength at 0, and invalidate then
 * changes nothing.
 */
package rs.lib.mp.gl.display

import textures.ThreeSliceTextures
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PixiSizedDisplayObject
import rs.lib.mp.pixi.TextureSprite

/**
 * Three-slice scaling, horizontal or vertical.
 *
 * - Start and end caps keep their length, the middle part stretches along the orientation
 * - Across the orientation all parts are scaled to the container size
 */
class ThreeSliceContainer(private val textures: ThreeSliceTextures,
                          private var scale: Float = 1f): PixiSizedDisplayObject() {

	private val startCap: DisplayContainer = TextureSprite(textures.startCap)
	private val endCap: DisplayContainer = TextureSprite(textures.endCap)
	private val middle: DisplayContainer = TextureSprite(textures.middle)

	private var middleLength = 0f

	init {
		addChild(startCap)
		addChild(endCap)
		addChild(middle)
		val startLen = textures.startCapLength
		val endLen = textures.endCapLength
		val bounds = textures.fullTexture.frame
		if(textures.orientation == "horizontal") {
			// For example, a 60 wide texture with caps 10 long gives middleLength 40, the end cap
			// at x 50 and the middle at x 10.
			middleLength = bounds.width - startLen - endLen
			endCap.x = middleLength + startLen
			middle.x = startLen
		} else if(textures.orientation == "vertical") {
			middleLength = bounds.height - startLen - endLen
			endCap.y = middleLength + startLen
			middle.y = startLen
		}
		setSize(bounds.width * scale, bounds.height * scale)
	}

	override fun invalidate() {
		val bounds = textures.fullTexture.frame
		if(textures.orientation == "horizontal") {
			val startLen = textures.startCapLength * scale
			val endLen = textures.endCapLength * scale
			// f stretches every piece across the bar: the container height divided by the scaled
			// texture height.
			val f = height / (bounds.height * scale)
			startCap.scaleX = 1f * scale
			startCap.scaleY = f * scale
			middle.x = startLen
			// The middle fills the length the scaled caps leave. With the 60 wide texture above,
			// scale 1 and width 100, scaleX is (100 - 20) / 40 = 2 and the end cap moves to x 90.
			middle.scaleX = ((width - startLen - endLen) / (middleLength * scale)) * scale
			middle.scaleY = f * scale
			endCap.x = width - endLen
			endCap.scaleX = 1f * scale
			endCap.scaleY = f * scale
		} else if(textures.orientation == "vertical") {
			val startLen = textures.startCapLength * scale
			val endLen = textures.endCapLength * scale
			// f here is the cross-bar stretch for the vertical case: the container width divided
			// by the scaled texture width.
			val f = width / (bounds.width * scale)
			startCap.scaleX = f * scale
			startCap.scaleY = scaleY * scale
			middle.y = startLen
			middle.scaleX = f * scale
			middle.scaleY = ((height - startLen - endLen) / (middleLength * scale)) * scale
			endCap.y = height - endLen
			endCap.scaleX = f * scale
			endCap.scaleY = 1f * scale
		}
	}
}
