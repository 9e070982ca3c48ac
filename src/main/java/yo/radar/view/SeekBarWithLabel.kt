package yo.radar.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import androidx.core.view.MarginLayoutParamsCompat
import androidx.core.view.ViewCompat
import model.LabelValue
import app.display.DisplayUtils
import androidutils.IconLoader
import yo.app.R

/**
 * Seek bar with one step per LabelValue and a text label that follows the thumb. The SeekBar
 * callbacks are handled here and forwarded to externalListener.
 */
class SeekBarWithLabel constructor(
    context: Context, attributeSet: AttributeSet?
) : LinearLayout(context, attributeSet), OnSeekBarChangeListener {

    /**
     * Forward notifications
     */
    private var externalListener: OnSeekBarChangeListener? = null

    private var labelView: TextView? = null
    private var labelText: String? = null
    private var labelVisible = true

    /**
     * Labels with their time and their position on the axis, one for each seekbar step
     */
    private var labelValues: List<LabelValue> = emptyList()

    init {
        init(context)
    }

    /**
     * Sizes the margins so the widest label, centred on either end of the axis, still fits.
     * Example: widest label 80 px, start padding 16 → start margin 40 - 16 = 24, so margin plus
     * padding equals half the label width. An empty list leaves the margins unchanged.
     */
    private fun updateLabelWidth() {
        if (labelValues.isEmpty())
            return

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated against this layout only to get LayoutParams. It is not attached and is used
        // just for measuring.
        val rl = inflater.inflate(R.layout.view_seekbar_label, this, false) as TextView
        //
        // Calculate width of the widest string from all possible labels
        //
        var maxLabelTextWidth = 0
        for (lv in labelValues) {
            rl.text = lv.label
            rl.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            maxLabelTextWidth = Math.max(maxLabelTextWidth, rl.measuredWidth)
        }
        val maxLabelHalfTextWidth = maxLabelTextWidth / 2

        //
        // Set margins to have half width on each side of the parent layout. To prevent unwanted
        // padding gain, take into account first the current paddings by subtracting them
        val lp = this.getSeekBar().getLayoutParams()
        if (lp is ViewGroup.MarginLayoutParams) {
            val initialStart = ViewCompat.getPaddingStart(this.getSeekBar())
            val initialEnd = ViewCompat.getPaddingEnd(this.getSeekBar())
            MarginLayoutParamsCompat.setMarginStart(lp, maxLabelHalfTextWidth - initialStart)
            MarginLayoutParamsCompat.setMarginEnd(lp, maxLabelHalfTextWidth - initialEnd)
            this.getSeekBar().setLayoutParams(lp)
        }
        postInvalidate()
    }

    private fun init(context: Context) {
        orientation = VERTICAL

        LayoutInflater.from(context).inflate(R.layout.view_seekbar_with_label, this, true)
        getSeekBar().setOnSeekBarChangeListener(this)
        labelView = findViewById<TextView>(R.id.tv_progress)

        // remove box with borders
        getMyBadgeSection().setVisibility(View.GONE)
        getSeekBar().setThumb(IconLoader.loadTinted(context, R.drawable.ic_radar_thumb_circle, R.color.radar_progress_color))
    }

    private fun notifyProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        externalListener?.onProgressChanged(seekBar, progress, fromUser)
    }

    private fun updateLabelPosition(progress: Int) {
        getMyBadgeSection().removeAllViews()
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rl = inflater.inflate(R.layout.view_seekbar_label, this, false) as TextView

        // The axis start includes both padding and margin, so the label is placed relative to this
        // layout's start.
        var lx = getAxisStart()
        val axisWidth = getAxisWidth()

        val thumbX = progressToX(progress)

        rl.text = labelText
        rl.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val hw = rl.measuredWidth / 2

        // At the ends the axis start and the full axis width are used directly. Every branch
        // passes -hw, half the measured label width.
        rl.translationX =
            if (progress == 0) DisplayUtils.translationAtStart(DisplayUtils.isRtl(this), lx, -hw)
            else if (progress == getSeekBar().getMax())  DisplayUtils.translationAt(DisplayUtils.isRtl(this), lx, axisWidth, -hw)
            else DisplayUtils.translationAt(DisplayUtils.isRtl(this), lx, thumbX, -hw)

        rl.visibility = if (labelVisible) VISIBLE else INVISIBLE
        getMyBadgeSection().addView(rl)

        // labelView now refers to the new TextView, which onStopTrackingTouch makes visible again.
        labelView = rl
        invalidate()
    }

    fun timeToValue(timeMs: Long): Float {
        if (labelValues.isEmpty())
            return 0f
        // Linear interpolation between neighbouring labels, so the times must be ascending.
        // Example: (1000 ms, pos 0) and (2000 ms, pos 1) with timeMs 1500 → 0.5. A time outside
        // the range, or fewer than two labels, gives 0f.
        for (i in 0 until(labelValues.size-1)) {
            val lv1 = labelValues[i]
            val lv2 = labelValues[i+1]
            if (timeMs >= lv1.time && timeMs <= lv2.time) {
                return lv1.position + ((timeMs - lv1.time).toFloat() / (lv2.time - lv1.time) * (lv2.position-lv1.position))
            }
        }
        return 0f
    }

    fun xToProgress(x: Float): Int {
        val axisWidth = getAxisWidth().toFloat()
        val progressMax = getSeekBar().getMax().toFloat()
        // Example: axis 300 px and max 10 → step 30. Then x 95 → 3.16 → 3. The result is clamped
        // to max, and truncation drops the fraction.
        val step = axisWidth / progressMax
        return Math.min(progressMax, x / step).toInt()
    }

    fun valueToTime(value: Float): Long {
        if (labelValues.isEmpty())
            return -1L
        for (i in 0 until(labelValues.size-1)) {
            val lv1 = labelValues[i]
            val lv2 = labelValues[i+1]
            if (value >= lv1.position && value <= lv2.position) {
                // The fraction is rounded to whole percent first, so results move in 1% steps of
                // the interval. Example: (0 ms, pos 0) and (60000 ms, pos 1) with value 0.333 → p
                // 33 → 19800 ms. A value outside every interval gives -1.
                val p = Math.round(((value - lv1.position) / (lv2.position - lv1.position) * 100f))
                return lv1.time + (lv2.time - lv1.time) * p.toLong() / 100L
            }
        }
        return -1L
    }

    private fun progressToX(progress: Int): Int {
        // Example: progress 3 of max 10 on a 300 px axis → 90 px from the axis start.
        val percentage = progress.toFloat() / getSeekBar().getMax()
        val axisWidth = getAxisWidth()
        return (axisWidth * percentage).toInt()
    }

    fun getAxisEnd(): Int {
        val paddingEnd = ViewCompat.getPaddingEnd(this.getSeekBar())
        val lp = this.getSeekBar().getLayoutParams()
        return if (lp is ViewGroup.MarginLayoutParams) paddingEnd + MarginLayoutParamsCompat.getMarginEnd(lp) else paddingEnd
    }

    fun getAxisStart(): Int {
        val paddingStart = ViewCompat.getPaddingStart(this.getSeekBar())
        val lp = this.getSeekBar().getLayoutParams()
        return if (lp is ViewGroup.MarginLayoutParams) paddingStart + MarginLayoutParamsCompat.getMarginStart(lp) else paddingStart
    }

    fun getAxisWidth(): Int {
        // Only padding is subtracted, because the margins lie outside the SeekBar's width.
        return getSeekBar().getWidth() - (ViewCompat.getPaddingStart(this.getSeekBar()) + ViewCompat.getPaddingEnd(this.getSeekBar()))
    }

    protected fun setLabelAndProgress(label: String?, progress: Int) {
        labelText = label
        getSeekBar().setProgress(progress)
    }

    override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromUser: Boolean) {
        // Before layout the width is 0. The label is not placed and the external listener is not
        // notified.
        if (seekbar.width == 0)
            return

        labelText = progressLabel(progress)
        updateLabelPosition(progress)
        // Posted, so the external listener runs after this callback returns and after the label
        // has been updated.
        post { notifyProgressChanged(seekbar, progress, fromUser) }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        labelVisible = false
        externalListener?.onStartTrackingTouch(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        labelVisible = true
        labelView?.visibility = VISIBLE
        externalListener?.onStopTrackingTouch(seekBar)
    }

    fun setProgress(progress: Int) {
        val lbl = progressLabel(progress)
        val oldProgress = getSeekBar().getProgress()

        setLabelAndProgress(lbl, progress)

        // if nothing happens if the progress is the same as the one set on the seekbar, the
        // indicator won't be moved if the label has to change, so we have to update it manually
        if (oldProgress == progress)
            updateLabelPosition(progress)
    }

    /**
     * Method called after having retrieved the necessary information
     */
    fun setValues(values: List<LabelValue>) {
        labelValues = values

        // max has to be 1 less than the size so that the index of the last element will be the
        // size of the array -1
        getSeekBar().setMax(labelValues.size-1)

        updateLabelWidth()
        invalidate()
    }

    /**
     * Returns the label of the given progress, or the progress itself when it has no label
     */
    private fun progressLabel(progress: Int): String {
        // Progress beyond the list, for example after setMax, falls back to the number itself.
        return if (progress < labelValues.size) labelValues[progress].label else progress.toString()
    }

    private fun getMyBadgeSection(): ViewGroup {
        return findViewById<ViewGroup>(R.id.badge_section)!!
    }

    fun getExtSeekBarChangeListener(): OnSeekBarChangeListener? {
        return externalListener
    }

    fun getLabelForProgress(): String {
        return progressLabel(getSeekBar().getProgress())
    }

    fun getProgress(): Int {
        return getSeekBar().getProgress()
    }

    fun getSeekBar(): SeekBar {
        return findViewById<SeekBar>(R.id.bar)!!
    }

    /**
     * Simulate that a tracking has just started inside the seekbar by calling
     * onStartTrackingTouch() with the seekbar as argument
     */
    fun startTracking() {
        onStartTrackingTouch(getSeekBar())
    }

    /**
     * Simulate that a tracking has just stopped by calling onStopTrackingTouch() with the seekbar
     * as argument
     */
    fun stopTracking() {
        onStopTrackingTouch(getSeekBar())
    }

    fun setExtSeekBarChangeListener(listener: OnSeekBarChangeListener?) {
        externalListener = listener
    }

    fun setMax(max: Int) {
        // labelValues is left as it is, so steps past its size get numeric labels.
        getSeekBar().setMax(max)
    }

    companion object
}
