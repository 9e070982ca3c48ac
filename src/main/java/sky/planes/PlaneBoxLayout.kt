/*
 * Places its first child, cast to PlaneBox, at y = 0.8 × height, with full width and height 0.8 ×
 * height.
 */
package sky.planes

import sky.Sky
import yo.lib.mp.gl.landscape.sky.SkyObject

class PlaneBoxLayout(sky: Sky) : SkyObject(sky) {

	override fun doLayout() {
		val box = getChildAt(0) as PlaneBox
		val w = width
		val actualHeight = height * 0.8f
		val y = actualHeight
		box.setBounds(0f, y, w, actualHeight)
	}
}
