/*
 * Sizes a ViewPager to its tallest child unless the height spec is EXACTLY. Each child is measured
 * with an unconstrained height, and the pager is then measured again with the largest height as an
 * EXACTLY spec.
 */
package yo.lib.android.view

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class AdaptableHeightViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs) {

    /**
     * Setting max height instead of each element
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var heightMeasureSpec = heightMeasureSpec
        var mode = MeasureSpec.getMode(heightMeasureSpec)
        var maxHeight = 0
        if (mode != MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val count = childCount
            for (i in 0 until count) {
                val child = getChildAt(i)
                // Example: children measuring 120, 300 and 200 px leave maxHeight at 300.
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
                val h = child.measuredHeight
                if (h > maxHeight) maxHeight = h
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
