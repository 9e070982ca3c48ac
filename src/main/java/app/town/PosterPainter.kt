/*
 * Writes a poster's uppercase title onto the cinema marquee and switches the marquee's day and
 * night backgrounds as the light changes. setupPoster fills the lateinit container, background and
 * text fields, so it must run before applyLight.
 */
package app.town

import color.ColorTransformUtil
import font.TextField
import font.FontStyleFactory
import java.util.Locale
import rs.lib.mp.pixi.DisplayContainer
import rs.lib.mp.pixi.DisplayObject

class PosterPainter(private val cinema: CinemaHouse) {

    private lateinit var container: DisplayContainer
    private lateinit var background: DisplayObject
    private lateinit var backgroundNight: DisplayObject
    private lateinit var txt: TextField

    fun setupPoster(container: DisplayContainer, posterInfo: PosterInfo) {
        this.container = container
        background = container.getChildByName("background")
        backgroundNight = container.getChildByName("background_night")
        val textStyle = checkNotNull(cinema.getContext().stage.uiManager.skinStyles).mediumFontStyle
        txt = FontStyleFactory.create(textStyle)
        val fontSize = textStyle.size.toFloat()
        val scale = cinema.getVectorScale()
        // Scales the font so the text renders at 12 vector units. For example, scale 1 with a
        // 24-point font gives 0.5.
        val textScale = 12 * scale/fontSize
        txt.setTextColor(0x000002)
        txt.setScaleX(textScale)
        txt.setScaleY(textScale)
        txt.setColor(0x555555)
        // Divided by textScale so the spacing comes out as 2.5 vector units once the text is
        // scaled.
        txt.setLetterSpacing(2.5f*scale/textScale)
        container.addChild(txt)
        txt.setText(posterInfo.title.uppercase(Locale.getDefault()))
        // Centers the scaled text in an area 160 by 20 units wide, measured at vector scale.
        txt.setX(160 * scale/2 - txt.getWidth() * textScale/2)
        txt.setY(20 * scale/2 - txt.getHeight() * textScale/2)

    }

    fun applyLight(light: FloatArray, night: FloatArray, isNight: Boolean) {
        background.setVisible(!isNight)
        backgroundNight.setVisible(isNight)
        if (isNight) {
            backgroundNight.setColorTransform(night)
        }
        else background.setColorTransform(light)
        //text
        val nightText = txt.requestColorTransform()
        ColorTransformUtil.setColor(nightText, 0x555555)
        ColorTransformUtil.multiply(nightText, light)
        txt.setColorTransform(nightText)
    }

    companion object {
    }
}
