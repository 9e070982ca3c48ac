/*
 * Adds a display object to the target container, inserting it at the index of beforeChild when
 * that child is in the target and appending it at the end otherwise.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

class ChildAdder(private var target: DisplayContainer, private var beforeChild: DisplayObject? = null) {

	fun addToTarget(dob: DisplayObject) {
		var index = -1
		if (beforeChild != null) {
			index = target.children.indexOf(beforeChild)
		}
		if (index == -1) {
			target.addChild(dob)
		} else {
			target.addChildAt(dob, index)
		}
	}
}
