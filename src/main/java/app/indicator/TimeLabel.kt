/*
 * Builds its text field in doInit from the stage's time font style. On stage it listens to the
 * moment for new text and to the UI manager's ticker for colour and alpha. It removes both
 * listeners when it leaves the stage. Each layout sizes the control to the text field.
 */
package app.indicator

import time.TimeFormatSettings
import app.ui.UiControl
import font.FontStyleFactory
import font.TextField
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.time.Moment

/**
 * The local clock time of a moment as text in the theme's time font and colour, following the
 * moment's changes while on stage.
 */
class TimeLabel(private val moment: Moment) : UiControl() {
    private lateinit var txt: TextField

    private val momentListener = EventListener<Event> { update() }

    private val themeListener = EventListener<Event> { updateColors() }

    override fun getStyleName(): String = "TimeLabel"

    override fun doInit() {
        txt = FontStyleFactory.create(checkNotNull(requireStage().uiManager.skinStyles).timeFontStyle)
        addChild(txt)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        moment.onChange.add(momentListener)
        // The ticker listener reapplies colour and alpha on every tick, so a theme change shows
        // without waiting for the moment to change.
        requireStage().uiManager.getTicker().add(themeListener)
        update()
    }

    override fun doStageRemoved() {
        moment.onChange.remove(momentListener)
        requireStage().uiManager.getTicker().remove(themeListener)
        super.doStageRemoved()
    }

    private fun update() {
        // The moment can change or the stage can arrive before doInit has made txt; reading the
        // lateinit field then would throw.
        if (!isInitialized) return
        txt.setText(TimeFormatSettings.getDefault().formatTime(moment.getLocalTime()))
        updateColors()
        invalidate()
    }

    private fun updateColors() {
        val uiManager = requireStage().uiManager
        txt.setColor(uiManager.getColor("color"))
        txt.alpha = uiManager.getAlpha("alpha")
    }

    override fun doLayout() {
        updateSize(txt.width, txt.height, false)
    }
}
