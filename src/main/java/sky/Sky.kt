package sky

import app.theme.SkyModel
import observable.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.ColorQuad
import rs.lib.mp.pixi.DisplayContainer
import yo.lib.mp.gl.landscape.core.ContentBox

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
        gradient.name = "gradient"
        addChild(gradient)
        for (i in 0 until BAND_COUNT) {
            val band = ColorQuad()
            bands.add(band)
            gradient.addChild(band)
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        skyModel.onChanged.addListener(onSkyModelChange)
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
