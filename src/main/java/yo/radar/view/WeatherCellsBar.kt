/*
 * Shows a horizontal row of fixed-size icon cells, one ImageView child per WeatherCell.
 * setWeatherCells rebuilds every child from the given list and requests a new layout. onMeasure
 * takes the full available width and a height of cellHeight. onLayout then places child i beside
 * child i-1, moving in the mirrored direction when the layout is right-to-left. showPlaceholders
 * fills the bar with four cells and marks the bar as a placeholder.
 */
package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView


import app.display.DisplayUtils

import app.common.DebugFlags

import yo.app.R

class WeatherCellsBar @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(
    context, attributeSet, defStyleAttr
) {
    /**
     * Used as both the width and the height of each cell. Changing it affects measure and layout
     * at once, but only ImageViews created by a later setWeatherCells call get it as their layout
     * params.
     */
    private var cellHeight: Int = 48
    private var cells: List<WeatherCell> = emptyList()
    private var placeholder: Boolean = false

    @JvmField
    var spacing: Int = 0

    fun showPlaceholders() {
        val list = ArrayList<WeatherCell>()
        for (i in 1..4) {
            list.add(WeatherCell(R.drawable.weather_icons_color_large_01, false))
        }
        setWeatherCells(list)
        // Must come after setWeatherCells, because that call resets placeholder to false.
        this.placeholder = true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The start x is the view's width in RTL or 0 in LTR, then shifted by this margin through
        // DisplayUtils.mirroredValue.
        val dimensionPixelSize = resources.getDimensionPixelSize(R.dimen.double_content_margin)
        var x = (if (DisplayUtils.isLayoutRtl(this)) {
            right - left
        } else {
            0
        }) + DisplayUtils.mirroredValue(DisplayUtils.isLayoutRtl(this), dimensionPixelSize)
        val paddingTop = paddingTop
        if (childCount == 0) {
            return
        }
        if (this.cells.isEmpty()) {
            return
        }
        // Integer division happens before the rounding, so spacing 5 gives 2 on each side and the
        // odd pixel is dropped.
        val round = Math.round((this.spacing / 2).toFloat())
        val size = this.cells.size
        // Child index i matches cell index i, because setWeatherCells adds exactly one child per
        // cell in list order.
        for (index in 0..<size) {
            val childAt = getChildAt(index)
            val nextX = DisplayUtils.mirroredOffset(DisplayUtils.isLayoutRtl(this), this.cellHeight, this.spacing) + x
            // The branches only swap which of x and nextX is passed as the left edge. This keeps
            // the rectangle well-ordered when x advances in the mirrored direction.
            if (DisplayUtils.isLayoutRtl(this)) {
                childAt.layout(nextX, paddingTop, x, this.cellHeight + paddingTop)
            } else {
                childAt.layout(x, paddingTop, nextX, this.cellHeight + paddingTop)
            }
            childAt.setPadding(round, childAt.paddingTop, round, childAt.paddingBottom)
            x = nextX
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val size = MeasureSpec.getSize(widthMeasureSpec)
        val iterator: Iterator<WeatherCell> = this.cells.iterator()
        // Scans for the first placeholder cell; the result is not used.
        while (iterator.hasNext() && !iterator.next().isPlaceholder()) {
        }
        setMeasuredDimension(size, this.cellHeight)
    }

    /**
     * An empty bar also counts as a placeholder, even though setWeatherCells cleared the flag.
     */
    fun isPlaceholder(): Boolean {
        if (this.cells.isEmpty()) return true
        return this.placeholder
    }

    fun setCellHeight(cellHeight: Int) {
        this.cellHeight = cellHeight
    }

    fun setWeatherCells(cells: List<WeatherCell>) {
        this.placeholder = false
        this.cells = cells
        // On an empty list, no children remain, and onLayout returns early.
        this.removeAllViews()
        if (cells.isEmpty()) {
            return
        }
        val size = cells.size
        for (i in 0..<size) {
            val imageView = ImageView(this.context)
            imageView.setColorFilter(-1)
            imageView.layoutParams = ViewGroup.LayoutParams(this.cellHeight, this.cellHeight)
            val weatherCell = cells[i]
            // Placeholder cells get no image, so only the tint and visibility apply to them.
            if (!weatherCell.isPlaceholder()) {
                imageView.setImageResource(cells[i].resourceId)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            }
            // INVISIBLE keeps the cell's slot, so the following cells do not shift.
            imageView.visibility = if (weatherCell.visible) View.VISIBLE else View.INVISIBLE
            if (DebugFlags.debug && weatherCell.highlighted) {
                imageView.setBackgroundColor(1426128640)
            }
            this.addView(imageView)
        }
        invalidate()
        requestLayout()
    }
}
