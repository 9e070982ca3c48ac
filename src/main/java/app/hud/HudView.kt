package app.hud

import app.ui.UiControl

/**
 * The HUD layer of a screen: the container of the header, bars, panels and buttons drawn over the
 * landscape. The user's swipe hides or shows the whole HUD; while a tutorial or the landscape
 * editor runs its controls are switched off. The screen lays the children out and tells the view
 * where its content begins (topOffset) and ends (contentBottom).
 */
class HudView(val screen: HudScreen) : UiControl() {
    private var hudVisible = true
    private var controlsEnabled = true
    private var layoutEnabled = true
    private var topOffset = 0f
    private var contentBottom = 0f
    private val layers = HudLayers()

    /**
     * The HUD's touches (its long press).
     */
    val controlPanel = HudControlPanel(this)

    /**
     * The HUD's two layers: 0 shows the HUD, 1 hides it.
     */
    inner class HudLayers {
        private var index = 0

        fun getIndex(): Int = index

        fun setIndex(value: Int) {
            index = value
            setHudVisible(value == 0)
        }
    }

    fun getLayers(): HudLayers = layers

    /**
     * The HUD's layout settings, as the tutorials read them.
     */
    val settings = Settings()

    inner class Settings {
        /** The height of a line of the HUD's text (the skin's medium font). */
        fun getTextHeight(): Float {
            val uiManager = screen.view.stage.uiManager
            val style = checkNotNull(uiManager.skinStyles).mediumFontStyle
            return uiManager.getFontManager().getCache(style).lineHeight.toFloat()
        }
    }

    fun isHudVisible(): Boolean = hudVisible

    fun setHudVisible(value: Boolean) {
        if (hudVisible == value) return
        hudVisible = value
        setVisible(value)
        screen.invalidate()
    }

    fun setControlsEnabled(value: Boolean) {
        if (controlsEnabled == value) return
        controlsEnabled = value
        setEnabled(value)
    }

    fun setLayoutEnabled(value: Boolean) {
        if (layoutEnabled == value) return
        layoutEnabled = value
        if (value) screen.invalidate()
    }

    fun getTopOffset(): Float = topOffset

    fun setTopOffset(value: Float) {
        topOffset = value
    }

    fun getContentBottom(): Float = contentBottom

    fun setContentBottom(value: Float) {
        contentBottom = value
    }

    override fun doDispose() {
        controlPanel.dispose()
        super.doDispose()
    }
}
