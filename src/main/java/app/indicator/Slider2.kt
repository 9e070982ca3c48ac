/*
 * A horizontal slider control built from a line quad, a square thumb quad and an optional text
 * label below them. A pointer press jumps the value to the pressed spot on the line. Moves shift
 * the value by the distance dragged, and a release ends the drag. setValue clamps and stores the
 * value, but it moves the thumb, rewrites the label and dispatches onValueChanged only while the
 * control is on a stage. The line, the thumb and the motion listener are set up in doStageAdded,
 * and doLayout stacks the label under the line and derives the control's height.
 */
package app.indicator

import font.FontStyleFactory
import font.TextField
import font.TextStyle
import app.common.Log2
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.PointF2
import rs.lib.mp.pixi.PixiEvent
import app.ui.UiControl

class Slider2 : UiControl() {
    /**
     * Scratch point reused for every move event and converted to local coordinates in place, so
     * dragging allocates nothing per event.
     */
    private val pointer = PointF2()
    @JvmField
    var onValueChanged = Signal<Any?>()
    @JvmField
    var onDragEnded = Signal<Any?>()
    private lateinit var line: ColorQuad
    private lateinit var thumb: ColorQuad

    private var labelField: TextField? = null
    private var labelStyle: TextStyle? = null

    fun setLabelStyle(style: TextStyle?) {
        labelStyle = style
    }

    private var minValue = 0f
    private var maxValue = 1f
    private var value = 0f

    fun setMinValue(minValue: Float) {
        this.minValue = minValue
    }

    fun setMaxValue(maxValue: Float) {
        this.maxValue = maxValue
    }

    fun getValue(): Float = value

    abstract class ValueFormatter {
        abstract fun formatValue(value: Float): String
    }

    private var valueFormatter: ValueFormatter? = null

    init {
        setSize(200f, 20f)
        isInteractive = true
    }

    /**
     * Ignores all input while disabled. Down and release events are marked consumed, but move
     * events are left for others. It is registered in doStageAdded and removed in doStageRemoved.
     */
    private val motionListener = object : EventListener<PixiEvent> {
        override fun onEvent(event: PixiEvent?) {

            if (!isEnabled) return
            event as PixiEvent
            if (event.isDownEvent()) {
                event.consumed = true
                startDrag(event)
            } else if (event.isMoveEvent()) {
                onPointerMove(event)
            } else if (event.isReleaseEvent()) {
                event.consumed = true
                endDrag(event)
            }
        }
    }

    /**
     * Maps the value to a 0..1 ratio along the line, e.g. range 0..10, value 5 and a 200 px line
     * put thumb.x at line.x + 100. The thumb is also centred vertically on the line.
     */
    private fun updateThumbPosition() {
        val ratio = (value - minValue) / (maxValue - minValue)
        thumb.x = line.x + line.width * ratio
        thumb.y = line.y + line.height / 2 - thumb.height / 2
    }


    // 1 = idle, 2 = dragging
    private var dragState = 1
    private var dragStartPoint: PointF2? = null
    private var dragStartValue = 0f

    /**
     * Maps the pressed x along the line into the value range, so a press 50 px into a 200 px line
     * with range 0..1 sets 0.25. That value becomes the base that later moves add to.
     */
    private fun startDrag(event: PixiEvent) {
        dragState = 2
        dragStartPoint = PointF2(event.getX(), event.getY())
        globalToLocal(dragStartPoint!!, dragStartPoint!!)
        val offset = dragStartPoint!!.x - line.x
        val scale = offset / line.width
        dragStartValue = minValue + scale * (maxValue - minValue)
        setValue(dragStartValue)
    }

    /**
     * A release without a preceding press is ignored, so onDragEnded fires once per drag.
     */
    private fun endDrag(event: PixiEvent) {
        if (dragState != 2) {
            return
        }
        dragState = 1
        onDragEnded.dispatch(null)
    }

    /**
     * Adds the horizontal distance from the press point, scaled to the range, to the press value,
     * e.g. a press at 0.25 followed by a move of 20 px right on a 200 px line gives 0.35.
     */
    private fun moveThumb(event: PixiEvent) {
        pointer.x = event.getX()
        pointer.y = event.getY()
        globalToLocal(pointer, pointer)

        val point = checkNotNull(dragStartPoint)
        val offset = pointer.x - point.x
        val scale = offset / line.width
        val value = dragStartValue + scale * (maxValue - minValue)
        setValue(value)
    }

    private fun onPointerMove(event: PixiEvent) {
        if (dragState != 2) return
        moveThumb(event)
    }


    fun setPrefix(value: String?) {
        prefix = value
        refreshLabel()
    }

    private var prefix: String? = null

    /**
     * Does nothing until a label style is set. It creates the text field once and adds it as a
     * child, then invalidates so doLayout places it and recomputes the height.
     */
    private fun setLabelText(text: String?) {
        val labelStyle = labelStyle ?: return
        var field = labelField
        if (field == null) {
            field = FontStyleFactory.create(labelStyle).also {
                addChild(it)
            }
            labelField = field
        }
        field.setText(text ?: "")
        invalidate()
    }

    private fun refreshLabel() {
        val formatter = valueFormatter
        var labelText = (formatter?.formatValue(value) ?: "")
        // A null formatter still yields text here, since the prefix alone is used as the label.
        labelText = (prefix ?: "") + labelText
        // Off stage the text is skipped, and doStageAdded calls refreshLabel again to catch up.
        if (stage == null) return
        setLabelText(labelText)
    }

    /**
     * Unchanged and NaN values are ignored, and anything outside the range is clamped, e.g. 1.4
     * with range 0..1 stores 1.
     */
    fun setValue(newValue: Float) {
        if (value == newValue) return
        if (newValue.isNaN()) {
            Log2.warn("RsSlider.setValue(), value is Float.NaN")
            return
        }
        value = newValue
        if (newValue < minValue) {
            value = minValue
        }
        if (newValue > maxValue) {
            value = maxValue
        }
        // Off stage only the field changes; doStageAdded later syncs the thumb and the label
        // without dispatching onValueChanged.
        if (stage == null) return
        updateThumbPosition()
        refreshLabel()
        onValueChanged.dispatch(null)
    }

    fun setValueFormatter(formatter: ValueFormatter?) {
        valueFormatter = formatter
        refreshLabel()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val density = requireStage().uiManager.dpiScale
        // The line and the thumb are built only on the first stage add, so removing and re-adding
        // the control keeps them. Their sizes scale with dpiScale, and the 4 px line width is
        // replaced by doLayout.
        if (!::line.isInitialized) {
            line = ColorQuad()
            line.color = 0xeeeeee
            line.setSize(4f, 4 * density)
            addChild(line)
            thumb = ColorQuad()
            updateThumbColor()
            val thumbSize = 8 * density
            thumb.setSize(thumbSize, thumbSize)
            addChild(thumb)
        }
        refreshLabel()
        updateThumbPosition()
        onMotion.addListener(motionListener)
    }

    override fun doStageRemoved() {
        onMotion.removeListener(motionListener)
        super.doStageRemoved()
    }

    /**
     * The line sits 8*density from the top and spans the full width, and the label goes 2*density
     * below it. The height adds the label height, or 16*density when there is no label, e.g.
     * density 2 without a label gives 16 + 8 + 32 = 56.
     */
    override fun doLayout() {
        val density = requireStage().uiManager.dpiScale
        line.y = 8 * density
        line.width = width
        updateThumbPosition()

        val labelField = this.labelField
        if (labelField != null) {
            labelField.x = 0f
            labelField.y = line.y + line.height + 2 * density
        }

        height = line.y + line.height + (labelField?.height ?: 16 * density)
    }

    override fun setEnabled(enabled: Boolean) {
        if (super.isEnabled() == enabled) return
        super.setEnabled(enabled)
        // Before the first stage add the thumb does not exist yet; doStageAdded colours it when it
        // is created.
        if (::thumb.isInitialized) updateThumbColor()
        invalidate()
    }

    private fun updateThumbColor() {
        thumb.color = if (isEnabled) 0x5479af else 0x555555
    }


    companion object
}
