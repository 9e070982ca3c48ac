/*
 * Shows the current location's title as text on a snow-covered ground part with light material.
 * Attach builds the text field from the stage's medium font style, scales it and adds it to the
 * part's container, and detach removes it. Each update sets the title, centers it, and tints it by
 * multiplying a fixed grey by the landscape's light color transform for this distance.
 */
package app.station

import color.ColorTransformUtil
import font.TextField
import font.FontStyleFactory
import observable.LandscapeContext
import observable.LandscapeContextDelta
import yo.lib.mp.gl.landscape.parts.SnowGroundPart

class InfoLabel(path: String, distance: Float) : SnowGroundPart(path, distance) {
    private lateinit var myTxt: TextField
    private var labelScale = 1.0f
    private var colorTransform: FloatArray = ColorTransformUtil.create()

    init {
        material = "light"
    }

    override fun doAttach() {
        // Throws when the UI manager has no skin styles, so attach needs them loaded first.
        var font = checkNotNull(this.stage.uiManager.skinStyles).mediumFontStyle
        this.myTxt = FontStyleFactory.create(font)
        var myTxt = myTxt
        // Scales the font to 14 design units: a font size of 28 at vector scale 1 gives 0.5.
        labelScale = 14 * this.vectorScale / font.size
        myTxt.setScaleX(labelScale)
        myTxt.setScaleY(labelScale)
        myTxt.setTextColor(0x04)
        // The spacing is divided by labelScale, so at vector scale 1 and scale 0.5 the value
        // passed is 3.
        myTxt.setLetterSpacing(1.5f * this.vectorScale / labelScale)
        myTxt.color = 0x777777
        var c = this.container
        c.addChild(this.myTxt)
        super.doAttach()
    }

    override fun doDetach() {
        this.container.removeChild(this.myTxt)
        super.doDetach()
    }

    override fun doLandscapeContextChange(delta: LandscapeContextDelta) {
        super.doLandscapeContextChange(delta)
    }

    override fun doUpdate() {
        super.doUpdate()

        val context: LandscapeContext = context
        val metro = context.getLocation().info
        // Falls back to "?" when the location has no info.
        val metroTitle = metro?.formatTitle() ?: "?"
        myTxt.setText(metroTitle)
        // Center the title on the sign
        myTxt.setX(201.5f * this.vectorScale / 2f - myTxt.width * labelScale / 2f)
        // At vector scale 1 the centers are 100.75 across and about 9.48 down, each minus half the
        // scaled text size.
        myTxt.setY(18.95f * this.vectorScale / 2f - myTxt.height * labelScale / 2f)
        val colorTransform = myTxt.requestColorTransform()
        // Starts from grey on every update before the lighting is multiplied in.
        ColorTransformUtil.setColor(colorTransform, 0x777777)
        // Computes the light transform into the field array, which is reused on every update.
        context.computeColorTransform(this.colorTransform, this.getDistance(), "light")
        ColorTransformUtil.multiply(colorTransform, this.colorTransform)
        myTxt.colorTransform = colorTransform
    }
}
