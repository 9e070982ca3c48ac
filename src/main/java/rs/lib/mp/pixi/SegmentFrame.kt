/*
 * Draws a rectangular outline from four Segment children, each 2 units thick, added in top, right,
 * bottom, left order. setWidth and setHeight move the matching segment endpoints instead of
 * scaling, and setColor stores the color and pushes it to every child.
 */
package rs.lib.mp.pixi

class SegmentFrame : DisplayContainer() {
    private var width: Float = 0f
    private var height: Float = 0f
    private var color: Int = 0
    private val topSegment = Segment()
    private val rightSegment = Segment()
    private val bottomSegment = Segment()
    private val leftSegment = Segment()

    init {
        addChild(topSegment)
        addChild(rightSegment)
        addChild(bottomSegment)
        addChild(leftSegment)
        // Only the four segments exist at this point, so the cast to Segment holds.
        for (child in children) {
            (child as Segment).setThickness(2f)
        }
    }

    override fun getColor(): Int {
        return color
    }

    fun setHeight(height: Float) {
        this.height = height
        topSegment.bottomRight.y(height)
        rightSegment.bottomRight.y(height)
        leftSegment.topLeft.y(height)
        leftSegment.bottomRight.y(height)
    }

    fun setWidth(width: Float) {
        this.width = width
        rightSegment.topLeft.x(width)
        rightSegment.bottomRight.x(width)
        bottomSegment.bottomRight.x(width)
        leftSegment.bottomRight.x(width)
    }

    override fun setColor(value: Int) {
        color = value
        for (child in children) {
            child.setColor(value)
        }
    }
}
