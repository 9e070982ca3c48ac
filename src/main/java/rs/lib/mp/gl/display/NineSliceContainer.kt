/*
 * Lays out nine texture sprites as a nine-slice frame sized to the container. The constructor
 * creates the sprites, adds them as children and precomputes the scaled full texture size and the
 * scaled inner rectangle from the NineSliceTextures. invalidate then combines those values with
 * the current width and height to place each column and row and to set each sprite's scale
 * factors. The rebuild methods swap one corner sprite for a sprite of the middle-center texture.
 * Because invalidate works through the corner fields, the next invalidate scales the new sprite
 * the way it scaled the old corner.
 */
package rs.lib.mp.gl.display

import textures.NineSliceTextures
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.PixiSizedDisplayObject
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.TextureSprite

/**
 * Draws a nine sliced sprite: the corners keep their size,
 * the edges and the center stretch to fill the container.
 */
class NineSliceContainer(
	textures: NineSliceTextures,
	private var scale: Float = 1f
) : PixiSizedDisplayObject() {

	private var topLeft: DisplayContainer = TextureSprite(textures.topLeft)
	private val top: DisplayContainer = TextureSprite(textures.top)
	private var topRight: DisplayContainer = TextureSprite(textures.topRight)

	private val left: DisplayContainer = TextureSprite(textures.left)
	private val middleCenter: DisplayContainer = TextureSprite(textures.middleCenter)
	private val right: DisplayContainer = TextureSprite(textures.right)

	private var bottomLeft: DisplayContainer = TextureSprite(textures.bottomLeft)
	private val bottom: DisplayContainer = TextureSprite(textures.bottom)
	private var bottomRight: DisplayContainer = TextureSprite(textures.bottomRight)

	// Full texture size, scaled
	private val fixedWidth: Float
	private val fixedHeight: Float

	// Inner rectangle of the texture, scaled
	private val innerRect: Rect2

	init {
		middleCenter.name = "middleCenter"

		// The fixed sizes come from the whole texture frame, so each border's size is the fixed
		// size minus the inner rect's extent.
		val bounds = textures.fullTexture.frame
		fixedWidth = bounds.width * scale
		fixedHeight = bounds.height * scale

		addChild(topLeft)
		addChild(top)
		addChild(topRight)
		addChild(left)
		addChild(middleCenter)
		addChild(right)
		addChild(bottomLeft)
		addChild(bottom)
		addChild(bottomRight)

		innerRect = Rect2(
			left = textures.innerRect.left * scale,
			top = textures.innerRect.top * scale,
			width = textures.innerRect.width * scale,
			height = textures.innerRect.height * scale
		)
	}

	override fun invalidate() {
		val scale = this.scale

		// The stretched middle gets the container size minus both borders. For example, a 30 wide
		// texture with inner rect left 10 and width 10, in a 100 wide container, gives innerWidth
		// 80, innerScaleX 8 and dx 10, so the right column starts at x 90.
		val innerWidth = width - (fixedWidth - innerRect.width)
		val innerHeight = height - (fixedHeight - innerRect.height)
		// innerRect is already scaled, so each child's scale is multiplied by scale once more to
		// convert from unscaled texture pixels. A slice as wide as the unscaled inner rect then
		// ends up exactly innerWidth wide.
		val innerScaleX = innerWidth / innerRect.width
		val innerScaleY = innerHeight / innerRect.height
		// dx is the right border's width, from the inner rect's right edge to the texture's right
		// edge.
		val dx = fixedWidth - (innerRect.left + innerRect.width)

		topLeft.scaleX = 1f * scale
		topLeft.scaleY = 1f * scale

		top.x = innerRect.left
		top.scaleX = innerScaleX * scale
		top.scaleY = 1f * scale

		topRight.x = width - dx
		topRight.scaleX = 1f * scale
		topRight.scaleY = 1f * scale

		left.y = innerRect.top
		left.scaleX = 1f * scale
		left.scaleY = innerScaleY * scale

		middleCenter.x = innerRect.left
		middleCenter.y = innerRect.top
		middleCenter.scaleX = innerScaleX * scale
		middleCenter.scaleY = innerScaleY * scale

		right.x = width - dx
		right.y = innerRect.top
		right.scaleX = 1f * scale
		right.scaleY = innerScaleY * scale

		// The bottom row starts where the bottom border begins, which is the texture height below
		// the inner rect measured up from the container's bottom.
		val bottomY = height - (fixedHeight - (innerRect.top + innerRect.height))

		bottomLeft.x = 0f
		bottomLeft.y = bottomY
		bottomLeft.scaleX = 1f * scale
		bottomLeft.scaleY = 1f * scale

		bottom.y = bottomY
		bottom.x = innerRect.left
		bottom.scaleX = innerScaleX * scale
		bottom.scaleY = 1f * scale

		bottomRight.x = width - dx
		bottomRight.y = bottomY
		bottomRight.scaleX = 1f * scale
		bottomRight.scaleY = 1f * scale
	}

	/**
	 * Replaces the bottom-left corner with a middle-center sprite sized to the old corner's frame.
	 * checkNotNull throws if the old sprite has no texture. The new sprite is added with addChild
	 * rather than at the old corner's index.
	 */
	fun rebuildBottomLeft() {
		val tileTexture = checkNotNull((bottomLeft as TextureSprite).getTexture())
		val bounds = tileTexture.frame
		removeChild(bottomLeft)
		val sprite = TextureSprite((middleCenter as TextureSprite).getTexture())
		sprite.setSize(bounds.width, bounds.height)
		bottomLeft = sprite
		addChild(sprite)
	}

	/**
	 * Does the same replacement for the top-left corner; the new sprite's scale is set by the next
	 * invalidate.
	 */
	fun rebuildTopLeft() {
		val tileTexture = checkNotNull((topLeft as TextureSprite).getTexture())
		val bounds = tileTexture.frame

		removeChild(topLeft)
		val sprite = TextureSprite((middleCenter as TextureSprite).getTexture())
		sprite.setSize(bounds.width, bounds.height)
		topLeft = sprite
		addChild(sprite)
	}

	/**
	 * Does the same replacement for the top-right corner; its x position and scale are set by the
	 * next invalidate.
	 */
	fun rebuildTopRight() {
		val tileTexture = checkNotNull((topRight as TextureSprite).getTexture())
		val bounds = tileTexture.frame

		removeChild(topRight)
		val sprite = TextureSprite((middleCenter as TextureSprite).getTexture())
		sprite.setSize(bounds.width, bounds.height)
		topRight = sprite
		addChild(sprite)
	}
}
