/*
 * Shows a holiday image with a day counter around a holiday date, in the location's time zone. The
 * constructor sizes the image against the counter, subscribes to full moment changes and day
 * changes, and runs updateHolidayDisplay once; doDispose unsubscribes both.
 */
package pelsaLix

import font.FontStyleFactory
import font.TextField
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.display.DisplayTransform
import rs.lib.mp.pixi.TextureSprite
import app.ui.scheme.BaseLandscapeView
import app.sound.DateParser
import app.sound.TimeFormat
import app.landscape.stage.LandscapeStage
import yo.lib.mp.model.location.moment.MomentModelDelta
import java.util.Calendar

class HolidayBadge(private val view: BaseLandscapeView) : Badge() {

    private var showHoliday = false
    private val momentListener = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent) {
            val delta = e.delta as MomentModelDelta
            if (delta.all) updateHolidayDisplay()
        }
    }
    private val dayListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            updateHolidayDisplay()
        }

    }
    private val holyText: TextureSprite
    private val counterText: TextField
    private val bubbleHeight: Float

    /**
     * Targets December 24 of the current local year, or December 31 when the location info has
     * isCis. A day difference from -1 to 7 shows the image and 1 to 7 also the counter: 3 shows
     * both with text 3, 0 shows the image alone, 8 neither.
     */
    private fun updateHolidayDisplay() {
        val momentModel = view.locationHolder.getMomentModel()
        val timeZone = momentModel.moment.getTimeZone()
        val dayStart = TimeFormat.getLocalTime(timeZone)
        val until = DateParser.getNow()
        until.reset()
        until.setTimeInMillis( TimeFormat.getLocalTime(timeZone))
        until.set(Calendar.MONTH, Calendar.DECEMBER)
        until.set(Calendar.DAY_OF_MONTH, 24)
        if (momentModel.location.requireInfo().isCis) {
            until.set(Calendar.MONTH, Calendar.DECEMBER)
            until.set(Calendar.DAY_OF_MONTH, 31)
        }
        val days = TimeFormat.getDaysBetween(until.getTimeInMillis(), dayStart)
        showHoliday = days >= -1 && days <= 7
        holyText.setVisible(showHoliday)
        val counterVisible = 1 <= days && days < 8
        counterText.setVisible(counterVisible)
        if (counterVisible) counterText.setText(days.toString())
        invalidate()
    }

    override fun doDispose() {
        val momentModel = view.locationHolder.getMomentModel()
        momentModel.day.onChange.remove(dayListener)
        momentModel.onChange.remove(momentListener)
        super.doDispose()
    }

    override fun doLayout() {
        holyText.setX(0f)
        holyText.setY(0f)
        // Centers the counter at 45% of the image width, raised by a fifth of its height.
        counterText.setX(holyText.getWidth() * 0.45f - counterText.getWidth() / 2)
        counterText.setY(-holyText.getHeight() * 0.2f)
        setSize(holyText.getWidth(), holyText.getHeight())
    }

    override val isHolidayVisible: Boolean
        get() = showHoliday

    companion object {
    }

    init {
        val atlas = LandscapeStage.instance.getTextureAtlas()
            holyText = TextureSprite(atlas.findRegion("holy"))
        addChild(holyText)

        val skin = view.screen.requireStage().getUiManager().getSkin()
        val timeTextFormat = skin.timeFontStyle
        val tf = FontStyleFactory.create(timeTextFormat)
        tf.text = "?"
        tf.alignment = 0
        val shadowTransform = DisplayTransform(0x888888, 0.8f)
        shadowTransform.scaleY = 2f
        shadowTransform.scaleX = 2f
        tf.setShadow(shadowTransform)
        counterText = tf
        addChild(tf)
        // Measured on the placeholder text: counter height 100 and image height 50 give
        // bubbleHeight 89 and an image scale of 2.225.
        bubbleHeight = counterText.getHeight() * 0.89f
        val scale = bubbleHeight / (holyText.getHeight() * 0.8f)
        holyText.scaleX = (scale)
        holyText.scaleY = (scale)

        val momentModel = view.locationHolder.getMomentModel()
        momentModel.onChange.add(momentListener)
        momentModel.day.onChange.add(dayListener)
        // Runs after both listeners are added, so the badge is right before any change arrives.
        updateHolidayDisplay()
    }

}
