/*
 * Layers a reflection view in one Box: a flat color quad, a layer for reflected display objects
 * and up to two WaveSheet overlays added after both. Play and visibility changes reach both
 * sheets, and a newly set sheet takes the container's current state.
 */
package app.reflection

import rs.lib.mp.gl.display.Box
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PointF2

class ReflectionContainer: Box() {
    private var topSheet: WaveSheet? = null
    private var bottomSheet: WaveSheet? = null
    private val colorSheet = ColorQuad()
    private var reflectionLayer: Box

    init {
        colorSheet.setColor(0x7DA8)
        colorSheet.name = "color_sheet_mc"
        this.addChild(colorSheet)
        reflectionLayer = Box()
        reflectionLayer.name = "reflection"
        addChild(reflectionLayer)
    }

    /**
     * Reads dob's origin in global space before reparenting, then stores it in this container's
     * space, so dob keeps its on-screen position inside the layer; dob must still be attached
     * where it was.
     */
    fun addToReflection(dob: DisplayObject) {
        val global = dob.localToGlobal(PointF2(0f, 0f))
        val local  = globalToLocal(global, PointF2(0f, 0f))
        dob.x = local.x
        dob.y = local.y
        reflectionLayer.addChild(dob)
    }

    override fun doContentPlay(play: Boolean) {
        topSheet?.playing = play
        bottomSheet?.playing = play
    }

    override fun doContentVisible(visible: Boolean) {
        topSheet?.isEnabled = visible
        bottomSheet?.isEnabled = visible
    }

    /**
     * The top sheet is disposed and detached only if it is not yet disposed; the bottom sheet is
     * always detached.
     */
    override fun doDispose() {
        topSheet?.let {
            if (!it.isDisposed) {
                it.dispose()
                setTopSheet(null)
            }
        }
        bottomSheet?.let {
            if (!it.isDisposed) it.dispose()
            setBottomSheet(null)
        }
        super.doDispose()
    }

    /**
     * Each sheet's top is put at the container's bottom edge, so sheets hang below the reflected
     * area.
     */
    override fun doLayout() {
        colorSheet.setSize(width, height)
        reflectionLayer.setBounds(0f, 0f, width, height)
        topSheet?.y = height
        bottomSheet?.y = height
    }

    fun getBottomSheet(): WaveSheet? {
        return bottomSheet
    }

    /**
     * The old sheet is removed only if this container is still its parent and is not disposed
     * here, unlike in setTopSheet.
     */
    fun setBottomSheet(value: WaveSheet?) {
        if (bottomSheet == value) return
        bottomSheet?.let {
            if (it.parent == this) {
                removeChild(it)
            }
        }
        bottomSheet = value
        if (value == null) return
        this.addChild(value)
        bottomSheet?.let {
            it.isEnabled = isContentVisible()
            it.playing = isContentPlay()
        }
    }

    fun getColorSheet(): ColorQuad {
        return colorSheet
    }

    fun getReflectionLayer(): Box {
        return reflectionLayer
    }

    fun getTopSheet(): WaveSheet? {
        return topSheet
    }

    /**
     * The old top sheet is removed and disposed, so the container owns whatever top sheet it
     * holds; invalidate makes the next layout place the new sheet.
     */
    fun setTopSheet(value: WaveSheet?) {
        if (topSheet == value) return
        topSheet?.let {
            removeChild(it)
            it.dispose()
        }
        topSheet = value
        topSheet?:return
        topSheet?.let {
            it.isEnabled = isContentVisible()
            it.playing = isContentPlay()
        }
        this.addChild(topSheet as DisplayObject)
        this.invalidate()
    }
}
