package app.ui

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject

/**
 * A control's render cache: while running on a control and cacheEnabled, it holds the control's
 * visible children as the entries drawn from cache; with autoRefresh it takes them again whenever
 * the control's size changes.
 */
class TextureTaskFactory {
    var cacheEnabled = false
    var autoRefresh = false
    private var control: UiControl? = null
    private val entries = ArrayList<DisplayObject>()
    private val sizeListener = EventListener<Event> {
        if (autoRefresh) refresh()
    }

    fun isRunning(): Boolean = control != null

    fun start(control: UiControl) {
        if (this.control === control) return
        stop()
        this.control = control
        control.sizeChanged.add(sizeListener)
        refresh()
    }

    fun stop() {
        control?.sizeChanged?.remove(sizeListener)
        control = null
        entries.clear()
    }

    fun refresh() {
        entries.clear()
        val control = control ?: return
        if (!cacheEnabled) return
        control.children.filterTo(entries) { it.isVisible }
    }

    fun size(): Int = entries.size

    fun dispose() {
        stop()
    }
}
