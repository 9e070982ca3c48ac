/*
 * Shows the sunrise and sunset times from the host's day model side by side, each as an atlas icon
 * with a text label. build creates the two labels once, guarded by the started flag. update
 * rewrites both texts, while refresh only reapplies colors. A time value of 0 is treated as no
 * event and shown as a lowercased localized word.
 */
package app.weather.panels

import time.TimeFormatSettings
import font.FontStyleFactory
import java.util.Locale
import ui.scroll.DebugContainer
import ui.scroll.LabeledLayout
import app.locale.Localizer
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import layout.HorizontalLayout
import layout.DebugLayout

class SunTimesPanel : WeatherPanelBase() {

    override fun build() {
        if (started) return
        started = true
        // Sizes scale with DPI. At scale 1.5 the gap is 15, the icon spacing is 6 and each label
        // is a fixed 112.5 wide.
        val scale = Stage.getInstance().uiManager.dpiScale
        val layout = HorizontalLayout()
        layout.setGap(10 * scale)
        container = DebugContainer(layout)
        val iconSize = 4 * scale
        val labelWidth = 75 * scale
        // sunrise
        var txt = FontStyleFactory.create(getHost().getFontStyle()).apply {
            alignment = 0
            setWidth(labelWidth)
        }
        var icon = Stage.getInstance().getAtlas().getSprite("sunrise")
        sunriseLabel = LabeledLayout(icon, txt)
        container.addChild(sunriseLabel)
        // The cast that follows relies on the label's layout being a HorizontalLayout; Kotlin's as
        // throws ClassCastException otherwise. The same holds for the sunset label below.
        sunriseLabel.setSpacing(iconSize)
        (sunriseLabel.layout as HorizontalLayout).setVerticalAlign(DebugLayout.CENTER)
        // sunset
        txt = FontStyleFactory.create(getHost().getFontStyle()).apply {
            alignment = 0
            setWidth(labelWidth)
        }
        icon = Stage.getInstance().getAtlas().getSprite("sunset")
        sunsetLabel = LabeledLayout(icon, txt)
        container.addChild(sunsetLabel)
        sunsetLabel.setSpacing(iconSize)
        (sunsetLabel.layout as HorizontalLayout).setVerticalAlign(DebugLayout.CENTER)
    }

    /**
     * Both labels receive the same host color and alpha.
     */
    private fun applyColors() {
        val color = getHost().getTextColor()
        val alpha = getHost().getTextAlpha()
        sunriseLabel.setColor(color)
        sunriseLabel.setAlpha(alpha)
        sunsetLabel.setColor(color)
        sunsetLabel.setAlpha(alpha)
    }


    override fun update() {
        var suntimeValue = 0L
        suntimeValue = getHost().momentModel.day.getSunRiseSetTime().getSunriseTime()


        var suntimeValueString: String
        // A value of 0 means no sunrise and shows the localized "Absent". Lowercasing with
        // Locale.ROOT keeps the result independent of the device locale.
        suntimeValueString = if (suntimeValue != 0L) {
            TimeFormatSettings.getDefault().formatTime(suntimeValue)
        } else {
            Localizer.localize("Absent").lowercase(Locale.ROOT)
        }
        sunriseLabel.setText(suntimeValueString)

        // The sunset goes through the same 0 check and formatting as the sunrise.
        suntimeValue = getHost().momentModel.day.getSunRiseSetTime().getSunsetTime()


        suntimeValueString = if (suntimeValue != 0L) {
            TimeFormatSettings.getDefault().formatTime(suntimeValue)
        } else {
            Localizer.localize("Absent").lowercase(Locale.ROOT)
        }
        sunsetLabel.setText(suntimeValueString)
        container.invalidate()

        applyColors()
    }

    override fun dispose() {
    }

    override fun getView(): DisplayObject {
        return container
    }

    override fun refresh() {
        applyColors()
    }

    private lateinit var container: DebugContainer
    private lateinit var sunriseLabel: LabeledLayout
    private lateinit var sunsetLabel: LabeledLayout
    private var started = false
}
