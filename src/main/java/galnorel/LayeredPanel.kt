/*
 * Stacks two display objects in one box, back below front. On layout both layers are sized to the
 * box, and pressed state goes to each layer that supports it.
 */
package galnorel

import rs.lib.mp.gl.display.Box
import app.ui.IPressable
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils

class LayeredPanel(private val front: DisplayObject, private val back: DisplayObject) : Box(), IPressable {

    /**
     * Back is added first so that front sits above it in child order.
     */
    init {
        addChild(back)
        addChild(front)
    }


    override fun doLayout() {
        DisplayUtils.setSize(back, width, height)
        DisplayUtils.setSize(front, width, height)
    }

    override fun setPressed(pressed: Boolean) {
        val front = front
        if (front is IPressable) front.setPressed(pressed)

        val back = back
        if (back is IPressable) back.setPressed(pressed)
    }
}
