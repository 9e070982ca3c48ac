package app.ui

import java.util.HashMap

import font.TextStyle

abstract class SkinStyles {
    private var handlers = HashMap<String, HandlerEntry>()

    lateinit var smallFontStyle: TextStyle
    lateinit var mediumFontStyle: TextStyle
    lateinit var timeFontStyle: TextStyle
    lateinit var ampmFontStyle: TextStyle
    lateinit var smallTimeFontStyle: TextStyle
    lateinit var temperatureFontStyle: TextStyle

    protected abstract fun defineStyles()


    /**
     * Registers handler for the given class name and, optionally, for a control name
     */
    fun registerHandler(handler: ControlHandler, className: String, styleName: String? = null) {
        // Entries are keyed by the class name. Per-name handlers live inside the class entry.
        var entry = handlers.get(className)
        if (entry == null) {
            entry = HandlerEntry()
            handlers.put(className, entry)
        }

        if (styleName != null) {
            var namedHandlers: HashMap<String, ControlHandler>? = entry.namedHandlers
            if (namedHandlers == null) {
                namedHandlers = HashMap<String, ControlHandler>()
                entry.namedHandlers = namedHandlers
            }
            // A later registration with the same class and name replaces the earlier handler.
            namedHandlers.put(styleName, handler)
        } else entry.handler = handler
    }

    /**
     * Clears all registered handlers and defines the styles again
     */
    fun clear() {
        // Handlers registered by a subclass constructor are dropped here unless defineStyles
        // registers them again.
        handlers.clear()
        defineStyles()
    }

    /**
     * Applies the handler registered for the control's style name, preferring the one for its name
     */
    fun applyHandler(c: UiControl) {
        // Controls without a style name are left unstyled. The name match is tried first, then the
        // class default.
        val style = c.getStyleName() ?: return
        val entry = handlers.get(style)
        var h: ControlHandler? = null
        if (entry != null) {
            val name = c.name
            if (name != null) {
                val namedHandlers = entry.namedHandlers
                if (namedHandlers != null) {
                    h = namedHandlers.get(name)
                }
            }
            if (h == null) h = entry.handler
        }

        h?.handle(c)
    }

    private inner class HandlerEntry {
        var handler: ControlHandler? = null
        var namedHandlers: HashMap<String, ControlHandler>? = null
    }

    /**
     * Applies a style to the given control
     */
    abstract class ControlHandler {
        abstract fun handle(control: UiControl)
    }
}
