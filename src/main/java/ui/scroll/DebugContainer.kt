/*
 * A UiControl that hands its children to a replaceable LayoutAlgorithm and sizes itself to the
 * resulting content bounds. Adding a UiControl child subscribes to its size and visibility events,
 * and removing it unsubscribes, so any such change invalidates the container. doLayout validates
 * each included child first, collects them into a reused list, and passes the explicit width and
 * height to arrange as preferred constraints. The onlyVisible flag decides whether hidden children
 * take part.
 */
package ui.scroll

import app.ui.UiControl
import layout.Bounds
import layout.Constraints
import layout.LayoutAlgorithm
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject

/**
 * UiControl layered vertically or horizontally.
 */
open class DebugContainer(layout: LayoutAlgorithm): UiControl() {
    var layout: LayoutAlgorithm = layout
    private val contentSize = Bounds()
    private val layoutBounds = Constraints()
    private val visibleChildren = ArrayList<DisplayObject>()
    var onlyVisible = true
        /**
         * The JVM name is changed so this generated setter does not clash with the explicit
         * setOnlyVisible function below.
         */
        @JvmName("putOnlyVisible") set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    /**
     * True during doLayout, so that childListener ignores size changes caused by validating
     * children inside the layout pass itself.
     */
    private var layingOut = false

    fun setOnlyVisible(value: Boolean) {
        if(onlyVisible == value) return
        onlyVisible = value
        invalidate()
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        if(child is UiControl) {
            child.sizeChanged.addListener(childListener)
            child.visibilityChanged.addListener(visibilityListener)
        }
        invalidate()
    }

    override fun addChildAt(child: DisplayObject, i: Int) {
        super.addChildAt(child, i)
        if(child is UiControl) {
            child.sizeChanged.addListener(childListener)
            child.visibilityChanged.addListener(visibilityListener)
        }
        invalidate()
    }

    private val childListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            if (layingOut) return
            invalidate()
        }
    }

    private val visibilityListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            invalidate()
        }
    }

    override fun doLayout() {
        layingOut = true
        visibleChildren.clear()
        val n1 = children.size
        for (i1 in 0 until n1) {
            val child = getChildAt(i1)
            if(onlyVisible && !child.isVisible) continue
            if(child is UiControl) {
                child.validate()
            }
            visibleChildren.add(child)
        }
        layoutBounds.prefWidth = explicitWidth
        layoutBounds.prefHeight = explicitHeight
        layout.arrange(visibleChildren, layoutBounds, contentSize)
        updateSize(contentSize.maxX, contentSize.maxY, false)
        layingOut = false
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        if(child is UiControl) {
            child.sizeChanged.removeListener(childListener)
            child.visibilityChanged.removeListener(visibilityListener)
        }
        invalidate()
    }

}
