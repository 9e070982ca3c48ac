package app.weather.widget

import app.diagnostics.CrashReporter
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

abstract class BaseWeatherItem {
    var attached = false
        private set
    protected lateinit var inspector: WeatherInspector

    /**
     * The Pixi or UI container used to display the item and its info.
     */
    abstract val container: DisplayObject

    /**
     * Order matters: the inspector is set before onAttach, the first update runs before the
     * container joins the parent, so lazily built views see their inspector and data.
     */
    fun attach(inspector: WeatherInspector, parent: DisplayContainer) {
        attached = true
        this.inspector = inspector
        onAttach()
        update()
        parent.addChild(container)
    }

    fun detach() {
        // onDetach runs even when the item was never attached; only the removal below is guarded
        // by the attached flag.
        onDetach()

        if (!attached) return
        attached = false
        val c = container
        val parent = c.parent
        // A missing parent is reported instead of thrown, so detach still completes.
        parent?.removeChild(c) ?: run {
            CrashReporter.setStringKey("this", "$this")
            CrashReporter.recordException(NullPointerException("parent is null"))
        }
    }

    /**
     * Called when the item is attached to the inspector, before the first update.
     */
    abstract fun onAttach()

    /**
     * Called when the item is detached from the inspector.
     */
    abstract fun onDetach()

    /**
     * Updates the item from the current data.
     */
    abstract fun update()

    /**
     * Called when the data is not changed. Useful to update colors.
     */
    open fun refresh() {
    }
}
