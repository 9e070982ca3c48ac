package app.indicator

import app.ui.UiControl
import font.FontStyleFactory
import font.TextField
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sized
import yo.lib.mp.gl.landscape.core.LandscapeContainer

/**
 * A panel with the name of the landscape in the container, over the theme's background skin; it
 * follows the container's landscape changes while on stage. Outside release mode the landscape id
 * follows the name. onStateChange fires when the shown landscape changes, onLayoutChange when the
 * panel's size changes.
 */
open class LandscapePanel(val landscapeNest: LandscapeContainer) : UiControl() {
    var isReleaseMode = false
    val onStateChange = Signal<Event>()
    val onLayoutChange = Signal<Event>()
    private var txt: TextField? = null
    private val padding = 8f

    var skin: DisplayObject? = null
        set(value) {
            field?.let { if (it.parent === this) removeChild(it) }
            field = value
            value?.let { addChildAt(it, 0) }
            invalidate()
        }

    private val landscapeListener = EventListener<Event> {
        update()
        onStateChange.dispatch(it)
    }

    override fun getStyleName(): String? = "LandscapePanel"

    override fun doInit() {
        val style = checkNotNull(requireStage().uiManager.skinStyles).smallFontStyle
        txt = FontStyleFactory.create(style).also { addChild(it) }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        landscapeNest.landscapeChanged.add(landscapeListener)
        update()
    }

    override fun doStageRemoved() {
        landscapeNest.landscapeChanged.remove(landscapeListener)
        super.doStageRemoved()
    }

    private fun update() {
        val txt = txt ?: return
        val landscape = landscapeNest.getLandscape()
        val info = landscape.info
        var text = if (info != null && info.hasManifest) info.manifest.name ?: "" else ""
        if (!isReleaseMode && info != null) text += " (" + info.id + ")"
        txt.setText(text)
        val uiManager = requireStage().uiManager
        txt.setColor(uiManager.getColor("color"))
        invalidate()
    }

    override fun doLayout() {
        val txt = txt ?: return
        txt.setX(padding)
        txt.setY(padding)
        val w = txt.width + 2 * padding
        val h = txt.height + 2 * padding
        (skin as? Sized)?.setSize(w, h)
        if (updateSize(w, h, false)) onLayoutChange.dispatch(Event("layoutChange"))
    }
}
