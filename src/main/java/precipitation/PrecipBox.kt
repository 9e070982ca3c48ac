/*
 * Holds the rain and snow views as children of this landscape part's container. It sizes both to
 * the landscape screen and passes the part's play state to them on attach and on each play change.
 * Detaching stops both.
 */
package precipitation

import observable.LandscapeContext
import yo.lib.mp.gl.landscape.core.LandscapePart

class PrecipBox(context: LandscapeContext) : LandscapePart() {
	private val rainBox: RainBox = RainBox(context)
	private val snowBox: SnowView = SnowView(context)

	init {
		name = "precipBox"
	}

	override fun doAfterAttach() {
		super.doAfterAttach()
		container.addChild(rainBox)
		container.addChild(snowBox)
		rainBox.setPlay(isPlay)
		snowBox.setPlay(isPlay)
	}

	override fun doDetach() {
		rainBox.setPlay(false)
		snowBox.setPlay(false)
	}

	override fun doLayout() {
		val w = landscape.getScreenWidth()
		val h = landscape.getScreenHeight()
		// A dimension of -1 means the screen size is not known yet, so layout is skipped and both
		// children keep their previous size.
		if (w == -1 || h == -1) {
			return
		}
		snowBox.setSize(w.toFloat(), h.toFloat())
		rainBox.setSize(w.toFloat(), h.toFloat())
	}

	override fun doPlay(play: Boolean) {
		rainBox.setPlay(isPlay)
		snowBox.setPlay(isPlay)
	}
}
