package sky

import app.theme.SkyModel
import color.ColorPicker
import observable.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.ContentBox
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.model.location.moment.MomentModel

/**
 * The sky of a landscape view: a colour gradient from the zenith down to the horizon, with sky
 * objects drawn over it, all following [skyModel]. The sky is laid out in sky units and scaled by
 * the model's scale.
 */
open class Sky(context: LandscapeContext) : ContentBox(context) {
    @JvmField
    val skyModel = SkyModel(context)

    private val gradient = DisplayContainer()
    private val bands = ArrayList<ColorQuad>()

    private val onSkyModelChange = EventListener<DeltaEvent> { invalidate() }

    init {
        name = "sky"
        context.skyModel = skyModel
        gradient.name = "gradient"
        addChild(gradient)
        for (i in 0 until BAND_COUNT) {
            val band = ColorQuad()
            bands.add(band)
            gradient.addChild(band)
        }
    }

    /** The landscape whose sky this is (its sky part sets it). */
    lateinit var landscape: Landscape

    /** The moment the sky shows (the context's moment model). */
    val model: MomentModel
        get() = context.momentModel

    /**
     * The sky's pan as a share of its width (the model's offset); NaN until the sky has a width.
     */
    val phase: Float
        get() {
            val w = skyModel.getWidth()
            return if (w > 0f) skyModel.getOffsetX() / w else Float.NaN
        }

    /** The sky's colours: the horizon background, the haze fade and the shadow at a distance. */
    val colors = Colors()

    inner class Colors {
        /** The sky colour at the horizon (the bottom of the sky). */
        val background: Int
            get() = skyModel.getAlphaColor(skyModel.getHeight())

        /** How much the haze hides a thing at [distance], 0 to 1. */
        fun getFade(distance: Float): Float = context.getHazeDensity(distance)

        /** The colour of a shadow at [distance]: the ambient colour hazed toward the air colour. */
        fun getShadow(distance: Float): Int =
            ColorPicker.blend(skyModel.getAmbientColor(), context.airColor, context.getHazeDensity(distance))
    }

    /** The light falling on sky objects. */
    val lights = Lights()

    inner class Lights {
        /** The light's colour (the context's light colour). */
        val color: Int
            get() = context.lightColor

        /** The colour clouds are lit with: the same light. */
        val cloudColor: Int
            get() = context.lightColor
    }

    override fun doStageAdded() {
        super.doStageAdded()
        skyModel.onChanged.addListener(onSkyModelChange)
        context.skyModel = skyModel
        invalidate()
    }

    override fun doStageRemoved() {
        skyModel.onChanged.removeListener(onSkyModelChange)
        super.doStageRemoved()
    }

    override fun doValidate() {
        val w = skyModel.getWidth()
        val h = skyModel.getHeight()
        if (w <= 0f || h <= 0f) return
        val scale = skyModel.getScaleValue()
        setScale(scale)
        setSize(w, h)
        val bandHeight = h / BAND_COUNT
        for (i in 0 until BAND_COUNT) {
            val band = bands[i]
            val top = i * bandHeight
            band.x = 0f
            band.y = top
            band.setSize(w, bandHeight + 1f)
            val topColor = skyModel.getAlphaColor(top)
            val bottomColor = skyModel.getAlphaColor(top + bandHeight)
            val vertices = checkNotNull(band.vertices)
            for (v in 0..3) {
                band.setVertexColor(v, if (vertices[v * 2 + 1] < bandHeight / 2) topColor else bottomColor)
            }
        }
    }

    override fun doDispose() {
        skyModel.dispose()
        super.doDispose()
    }

    companion object {
        private const val BAND_COUNT = 16
    }
}
