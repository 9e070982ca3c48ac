package app.ui

import app.state.Devices
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.Stage
import font.FontManager
import ui.UiScheme

/**
 * The stage's UI manager (Stage.uiManager): the skin styles, the focus, the named colours and
 * alphas of the current UI scheme, and the controls waiting for validation, which are validated
 * together on the stage's thread. Disposed with the stage.
 */
class UiManager(val stage: Stage) : UiScheme {
    var skinStyles: SkinStyles? = null
        private set

    val focusManager = UiFocusManager()

    /**
     * The open popups, when the screen has any.
     */
    var popupController: PopupController? = null

    private val invalidControls = LinkedHashSet<UiControl>()

    private val values = HashMap<String, Any>()

    // Fires after refresh(), when the scheme's values have changed.
    private val ticker = Signal<Event>()

    private val validateCallback: () -> Unit = { validateControls() }

    fun applyStyles(styles: SkinStyles) {
        skinStyles = styles
    }

    fun setStyles(styles: SkinStyles) = applyStyles(styles)

    /**
     * The stage's font manager; its default font is the skin's medium style once styles are set.
     */
    override fun getFontManager(): FontManager {
        val fontManager = stage.textureCache
        skinStyles?.let { fontManager.defaultFont = it.mediumFontStyle }
        return fontManager
    }

    fun getUiScale(): Float = scale

    fun applyValues(newValues: Map<String, Any>) {
        values.putAll(newValues)
    }

    fun refresh() {
        ticker.dispatch(Event("change"))
    }

    fun getTicker(): Signal<Event> = ticker

    /**
     * Dispatched when the theme's values are refreshed.
     */
    val onChanged: Signal<Event>
        get() = ticker

    override fun getInt(name: String?): Int = getColor(name)

    override fun getFloat(name: String?): Float = getAlpha(name)

    /**
     * The UI's base measure, 100 dp in pixels, that controls size their text to.
     */
    fun getBaseSize(): Float = 100 * dpiScale

    /**
     * The UI's scale, as dpiScale.
     */
    override val scale: Float
        get() = dpiScale

    // The UI's scale: the screen's density, 1 at 160 dpi.
    val dpiScale: Float
        get() = Devices.getDpiScale()

    // The named colour, or -1 when the scheme has none under that name.
    fun getColor(name: String?): Int = values[name] as? Int ?: -1

    // The named alpha, or NaN when the scheme has none under that name.
    fun getAlpha(name: String?): Float = values[name] as? Float ?: Float.NaN

    fun requestValidation(control: UiControl) {
        if (!invalidControls.add(control) || invalidControls.size > 1) return
        stage.threadController.post(validateCallback)
    }

    private fun validateControls() {
        // A control that invalidates itself while it is validated waits for the next pass.
        val controls = invalidControls.toList()
        invalidControls.clear()
        controls.forEach { it.validate() }
    }

    fun dispose() {
        invalidControls.clear()
        values.clear()
        ticker.removeAll()
        skinStyles = null
    }
}
