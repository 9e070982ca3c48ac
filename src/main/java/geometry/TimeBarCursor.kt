/*
 * Draws the cursor marker for a time bar. On TV devices the marker is a glow with a body on top,
 * and elsewhere it is a body with a smaller dot centred on it. Changes to scale, highlight or
 * focus each call updateLayout, which rebuilds the wrapper's children, recolours them, resizes the
 * control to the body and invalidates layout. doLayout then sets the pivot to the body's centre.
 * While the cursor is on stage, a ticker listener recolours it on every tick.
 */
package geometry

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtils
import app.state.Devices
import app.ui.UiControl

class TimeBarCursor(private val timeBar: HudWidget): UiControl() {
    /**
     * body, dot and (on TV) glow are assigned from outside and read by updateLayout and
     * updateColors, so they must be set before stage attachment or any setScale, setHighlighted or
     * setFocusEnabled call.
     */
    lateinit var body: DisplayObject
    lateinit var shadow: DisplayObject
    lateinit var dot: DisplayObject
    lateinit var glow: DisplayObject
    private val wrapper = DisplayContainer()
    /**
     * Cached so that setScale can skip repeated values; it starts at 1.
     */
    private var scale: Float = 1.0f
    private var highlighted = false
    private val listener = EventListener<Event> {
        updateColors()
    }

    init {
        name = "cursor"
        addChild(wrapper)
    }

    /**
     * The base colour is the theme's "minorColor". Highlighting changes only the dot to a fixed
     * blue. On TV the body and glow are then overridden with light blue when focus is enabled and
     * with white otherwise.
     */
    private fun updateColors() {
        val theme = this.requireStage().uiManager
        val color = theme.getColor("minorColor")
        isWorldEnabled()
        this.setColor(color)
        if (this.highlighted) {
            this.dot.setColor(0x70a7c3)
            this.body.setColor(color)
        } else {
            this.dot.setColor(color)
            this.body.setColor(color)
        }
        if (Devices.instance.isTv()) {
            val color = if (isFocusEnabled()) 0xa9e6ff else 0xffffff
            this.body.setColor(color)
            this.glow.setColor(color)
        }
    }

    private fun updateLayout() {
        // Clearing first lets each call rebuild the child order from scratch, so the body draws
        // under the dot, or the glow under the body on TV.
        wrapper.removeChildren()
        // The dot gets 60% of the body's scale; for example, a body scale of 2 gives the dot a
        // scale of 1.2.
        this.dot.setScaleX(this.body.getScaleX() * 0.6f)
        this.dot.setScaleY(this.body.getScaleY() * 0.6f)
        val width = DisplayUtils.getWidth(this.body)
        // the dot is centered using the body width on both axes
        this.dot.setX(width / 2 - DisplayUtils.getWidth(dot) / 2)
        this.dot.setY(width / 2 - DisplayUtils.getHeight(dot) / 2)
        if (Devices.instance.isTv()) {
            if (highlighted) {
                this.wrapper.addChild(this.glow)
                this.wrapper.addChild(this.body)
            } else {
                this.wrapper.addChild(this.glow)
                this.wrapper.addChild(this.body)
            }
        }
        else {
            this.wrapper.addChild(this.body)
            this.wrapper.addChild(this.dot)
        }
        this.updateColors()
        // Sizing to the body's bounds keeps the control's size consistent with the pivot that
        // doLayout derives from the same body.
        this.updateSize(DisplayUtils.getWidth(this.body), DisplayUtils.getHeight(this.body), false)
        invalidateLayout()
    }

    override fun setScale(value: Float) {
        if (scale == value) {
            return
        }
        this.scale = value
        super.setScale(value)
        this.updateLayout()
        // A scale of 0 hides the cursor instead of drawing it collapsed.
        this.setVisible(scale != 0f)
    }

    fun setHighlighted(value: Boolean) {
        if (highlighted == value) {
            return
        }
        highlighted = value
        this.updateLayout()
    }

    override fun doLayout() {
        val main = body
        if (this.stage == null) {
            return
        }
        // The pivot is the body's centre, so a 40×40 body gets a pivot of (20, 20) and the
        // cursor's x/y name its middle.
        setPivotX(DisplayUtils.getWidth(main) / 2)
        setPivotY(DisplayUtils.getHeight(main) / 2)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        this.updateLayout()
        // The listener re-runs updateColors on each ticker event while the cursor is on stage. It
        // is removed before super.doStageRemoved, while requireStage still succeeds.
        this.requireStage().uiManager.getTicker().add(this.listener)
    }

    override fun doStageRemoved() {
        this.requireStage().uiManager.getTicker().remove(this.listener)
        super.doStageRemoved()
    }

    override fun setFocusEnabled(value: Boolean) {
        super.setFocusEnabled(value)
        // Passes the new focus state to the owning bar through onDayStateChanged before rebuilding
        // the cursor.
        timeBar.onDayStateChanged(value)
        this.updateLayout()
    }
}
