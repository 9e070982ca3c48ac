/*
 * Draws a full-view cloud sheet as four stacked strips of two triangles each. Each vertex carries
 * a position, two texture-coordinate pairs and a premultiplied colour sampled from the cover
 * gradient. Validation rebuilds vertexData and indexData from the current view size. doRender then
 * advances two UvScroller layers by the clock, passes their offsets and the layer and background
 * colours as uniforms, and draws the cached buffers. Nothing is drawn until buildGeometry has run
 * once and the texture has a GL texture.
 */
package app.clouds

import color.SunlightSample
import app.common.App
import app.common.DebugFlags
import app.gl.GlFunctions
import gl.Geometry
import android.opengl.GLES20
import gradient.GradientUtils
import kotlin.math.floor
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PointF2

class CloudSheetRenderer(
    private val texture: MpTexture
) : CloudSheet() {
    private var buffersReady = false
    private lateinit var vertexBuffer: FloatArray
    private lateinit var indexBuffer: ShortArray
    // 4 strips of 4 vertices, 11 floats per vertex
    private val vertexData = FloatArray(4 * 4 * 11)
    private val indexData = ShortArray(4 * 6)
    /**
     * Bottom-layer RGBA with straight (not premultiplied) channels as writeRgb stores them;
     * setBackgroundAlpha also changes its alpha.
     */
    private val backgroundColor = floatArrayOf(0.5f, 0.5f, 0.5f, 0.0f)
    private val layerColor = floatArrayOf(0.8f, 0.8f, 0.8f, 0.0f)

    private val batch = Geometry()
    private var batchIndices: ShortArray? = null

    /**
     * Scales only the alpha of the colour difference sent as uData in doRender.
     */
    private var opacity = 1f

    /**
     * Scratch sample reused by every pickColor call, so building geometry allocates no colours.
     */
    private val colorTemp = SunlightSample()

    private var lastTime = 0L
    private var viewWidth = 0
    private var viewHeight = 0

    /**
     * Two independently scrolling layers whose offsets become uLayer0 and uLayer1.
     */
    private val layers = arrayOf(UvScroller(), UvScroller())

    init {
        val textureWidth = texture.width
        val textureHeight = texture.height

        // The sizes 3+2+2+4 add up to the 11 floats per vertex that buildGeometry writes:
        // position, two UV pairs and colour.
        batch.attribSizes.add(3)
        batch.attribSizes.add(2)
        batch.attribSizes.add(2)
        batch.attribSizes.add(4)

        layers[0].setTextureSize(textureWidth, textureHeight)
        layers[1].setTextureSize(textureWidth, textureHeight)
        // UvScroller treats these speeds as texture pixels per second on each axis.
        setSpeed(0, 7.5f, 0.8870979f)
        setSpeed(1, -45f, -1.7741958f)
    }

    /**
     * Writes premultiplied RGBA, each 8-bit channel times alpha over 255. For example, 0xFF8000 at
     * alpha 0.5 gives 0.5, about 0.251, 0 and 0.5. A null sample writes opaque black.
     */
    private fun writeColor(color: SunlightSample?, out: FloatArray, offset: Int) {
        if (color == null) {
            out[offset + 0] = 0f
            out[offset + 1] = 0f
            out[offset + 2] = 0f
            out[offset + 3] = 1f
            return
        }

        val rgb = color.color
        val alpha = color.alpha
        out[offset + 0] = ((rgb ushr 16) and 0xff) * alpha / 255f
        out[offset + 1] = ((rgb ushr 8) and 0xff) * alpha / 255f
        out[offset + 2] = (rgb and 0xff) * alpha / 255f
        out[offset + 3] = alpha
    }

    /**
     * Each of the four quads spans x from 0 to width and y from floor(y) to floor(y + height/4),
     * so together they cover the view height.
     */
    private fun buildGeometry() {
        val coverRect = PointF2(0f, 0f)
        val u0 = PointF2(0f, 0f)
        val u1 = PointF2(0f, 0f)
        val viewportRect = PointF2(0f, 0f)
        var index = 0
        var vertexIndex = 0
        val width = viewWidth.toFloat()
        val height = viewHeight.toFloat()
        var y = 0f
        val yStep = height / 4f
        // Cell sizes are the fraction of the texture one strip covers. In portrait, strips step
        // down v; when width >= height, the axes swap and strips step across u. For example, a
        // 400x800 view on a 512x512 texture gives cellU 0.78125 and cellV 0.390625.
        var cellU = width / texture.width
        var cellV = height / texture.height / 4f

        if (width >= height) {
            cellU = height / texture.width / 4f
            cellV = width / texture.height
        }

        var u = 0f
        var v = 0f

        val audioGradient = requireCoverGradient()
        // The top vertices of strip 0 take the gradient colour at position 0.
        GradientUtils.pickColor(audioGradient, (0f), colorTemp)

        var i = 0
        while (i < 4) {
            if (width < height) {
                coverRect.x = u
                coverRect.y = v
                u0.x = u + cellU
                u0.y = v
                v += cellV
                u1.x = u0.x
                u1.y = v
                viewportRect.x = u
                viewportRect.y = v
            } else {
                coverRect.x = u
                coverRect.y = cellV
                u0.x = u
                u0.y = v
                u += cellU
                u1.x = u
                u1.y = v
                viewportRect.x = u
                viewportRect.y = cellV
            }

            // The second texture coordinates are written to the strips in reverse order
            var mirrorIndex = (4 - i - 1) * 44

            // Strip i starts at float i*44, which is 4 vertices of 11 floats. Its second UV pair
            // lands in strip 3 - i at the same vertex slot, so strip 0 writes from float 132
            // onward.
            vertexData[vertexIndex + 0] = 0f
            vertexData[vertexIndex + 1] = floor(y)
            vertexData[vertexIndex + 2] = 1f
            vertexData[vertexIndex + 3] = coverRect.x
            vertexData[vertexIndex + 4] = coverRect.y
            vertexData[mirrorIndex + 5] = u1.x
            vertexData[mirrorIndex + 6] = u1.y
            writeColor(colorTemp, vertexData, vertexIndex + 7)
            vertexIndex += 11
            mirrorIndex += 11
            val v1X = 0f + width
            vertexData[vertexIndex + 0] = v1X
            vertexData[vertexIndex + 1] = floor(y)
            vertexData[vertexIndex + 2] = 1f
            vertexData[vertexIndex + 3] = u0.x
            vertexData[vertexIndex + 4] = u0.y
            vertexData[mirrorIndex + 5] = viewportRect.x
            vertexData[mirrorIndex + 6] = viewportRect.y
            writeColor(colorTemp, vertexData, vertexIndex + 7)
            vertexIndex += 11
            mirrorIndex += 11
            y += yStep
            val nextRow = i + 1
            // Bottom vertices use the gradient at floor((i+1)*255/4), which gives 63, 127, 191 and
            // 255. Each strip therefore blends from the previous strip's bottom colour to its own.
            val gradientPosition = floor((nextRow * 255).toFloat() / 4)
            GradientUtils.pickColor(audioGradient, gradientPosition, colorTemp)
            vertexData[vertexIndex + 0] = v1X
            vertexData[vertexIndex + 1] = floor(y)
            vertexData[vertexIndex + 2] = 1f
            vertexData[vertexIndex + 3] = u1.x
            vertexData[vertexIndex + 4] = u1.y
            vertexData[mirrorIndex + 5] = coverRect.x
            vertexData[mirrorIndex + 6] = coverRect.y
            writeColor(colorTemp, vertexData, vertexIndex + 7)
            vertexIndex += 11
            mirrorIndex += 11
            vertexData[vertexIndex + 0] = 0f
            vertexData[vertexIndex + 1] = floor(y)
            vertexData[vertexIndex + 2] = 1f
            vertexData[vertexIndex + 3] = viewportRect.x
            vertexData[vertexIndex + 4] = viewportRect.y
            vertexData[mirrorIndex + 5] = u0.x
            vertexData[mirrorIndex + 6] = u0.y
            writeColor(colorTemp, vertexData, vertexIndex + 7)
            vertexIndex += 11

            i++
        }

        var vertexBase = 0

        // Builds two triangles per strip, (0,1,2) and (2,3,0), offset by 4 vertices per strip, for
        // 24 indices in all.
        repeat(4) {
            indexData[index + 0] = (vertexBase + 0).toShort()
            indexData[index + 1] = (vertexBase + 1).toShort()
            indexData[index + 2] = (vertexBase + 2).toShort()
            indexData[index + 3] = (vertexBase + 2).toShort()
            indexData[index + 4] = (vertexBase + 3).toShort()
            indexData[index + 5] = (vertexBase + 0).toShort()
            index += 6
            vertexBase += 4
        }

        // The buffers alias the member arrays, so later writes by updateColors reach the drawn
        // data without reassigning them.
        indexBuffer = indexData
        vertexBuffer = vertexData
        buffersReady = true
    }

    /**
     * Rewrites only the colour slots (offset 7) of all 16 vertices, at the same gradient positions
     * as buildGeometry. color is the same object as colorTemp, so each pickColor changes what the
     * following writes use.
     */
    private fun updateColors() {
        val audioGradient = requireCoverGradient()
        GradientUtils.pickColor(audioGradient, (0f), colorTemp)
        val color = colorTemp

        var vertexIndex = 0

        for (i in 0..3) {
            writeColor(color, vertexData, vertexIndex + 7)
            vertexIndex += 11

            writeColor(color, vertexData, vertexIndex + 7)
            vertexIndex += 11

            val nextRow = i + 1
            val t = floor((nextRow * 255).toFloat() / 4)
            GradientUtils.pickColor(audioGradient, t, colorTemp)

            writeColor(color, vertexData, vertexIndex + 7)
            vertexIndex += 11

            writeColor(color, vertexData, vertexIndex + 7)
            vertexIndex += 11
        }
    }

    override fun doDispose() {
        // Releases batch only when GL was initialised.
        if (isGlInitialized()) {
            batch.dispose()
        }
        setEnabled(false)
        super.doDispose()
    }

    override fun doInit() {
        val doubleBitmapShaderManager = renderer.shaderManager
        shader = doubleBitmapShaderManager.acquire(
            renderer, "shaders/double_bitmap_cloud_sheet.glsl",
            setOf("COVER")
        )

        // Schedules the first validation, which builds the buffers that doRender waits for.
        invalidate()
    }

    override fun doRender(transform: FloatArray) {
        if (!buffersReady) {
            return
        }

        if (!texture.hasGlTexture()) {
            return
        }
        val actualTexture = texture
        actualTexture.addRenderCount(0)

        // Time is app milliseconds divided by DebugFlags.timeSpeed. While paused, the previous
        // lastTime is reused, so both layers freeze; before any play it stays 0.
        var now = (App.timeMillis() / DebugFlags.timeSpeed).toLong()
        if (!isPlay) {
            now = lastTime
        }

        lastTime = now

        layers[0].advance(now)
        layers[1].advance(now)

        // Throws if no shader is set; doInit is where it gets acquired.
        val shader = shader ?: throw IllegalStateException("Required value was null.")
        shader.bind()
        shader.setMatrix3("uMVMatrix", transform, 1)

        val layer0 = layers[0].uvOffsets
        shader.setVec4Array("uLayer0", floatArrayOf(layer0[0], layer0[1], layer0[2], layer0[3]), 1)

        val layer1 = layers[1].uvOffsets
        shader.setVec4Array("uLayer1", floatArrayOf(layer1[0], layer1[1], layer1[2], layer1[3]), 1)

        // The shader receives the layer colour as an offset from the background, and only the
        // alpha difference is scaled by opacity. For example, layer alpha 1, background alpha 0
        // and opacity 0.5 give 0.5.
        val deltaColor = floatArrayOf(
            layerColor[0] - backgroundColor[0],
            layerColor[1] - backgroundColor[1],
            layerColor[2] - backgroundColor[2],
            (layerColor[3] - backgroundColor[3]) * opacity
        )

        shader.setVec4Array("uData", deltaColor, 1)
        shader.setVec4Array("uBackground", backgroundColor, 1)

        GlFunctions.activeTexture(GlFunctions.texture0())
        GlFunctions.blendFunc(GlFunctions.srcAlpha(), GlFunctions.oneMinusSrcAlpha())

        // Identity check: indices go to batch only when a different array appears, not on every
        // frame.
        if (batchIndices !== indexBuffer) {
            batch.setIndices(indexBuffer)
            batchIndices = indexBuffer
        }
        batch.draw(vertexBuffer, null, GLES20.GL_UNSIGNED_SHORT, indexBuffer.size)
    }

    override fun doValidate() {
        // Disabled or hidden sheets skip the rebuild, and gradientValid stays false until a later
        // validation runs.
        if (!isEnabled() || !isVisible()) {
            return
        }

        buildGeometry()
        if (!gradientValid) {
            gradientValid = true
            updateColors()
        }
    }

    override fun setLayerOpacity(index: Int, opacity: Float) {
        // index is not used here: the layer alpha becomes 1 and only opacity varies per call.
        layerColor[3] = 1f
        this.opacity = opacity
    }

    override fun setViewport(width: Int, height: Int) {
        // An unchanged size is a no-op, so repeated layout calls do not reschedule validation.
        if (viewWidth == width && viewHeight == height) {
            return
        }

        viewWidth = width
        viewHeight = height
        layers[0].setViewport(width, height)
        layers[1].setViewport(width, height)
        invalidate()
    }

    override fun setBackgroundAlpha(index: Int, alpha: Float) {
        backgroundColor[3] = alpha
    }

    override fun setTopLayerColor(color: Int, alpha: Float) {
        writeRgb(color, alpha, layerColor)
    }

    override fun setBottomLayerColor(color: Int, alpha: Float) {
        writeRgb(color, alpha, backgroundColor)
    }

    /**
     * Unlike writeColor, stores straight channels without multiplying by alpha.
     */
    private fun writeRgb(color: Int, alpha: Float, out: FloatArray) {
        out[0] = (color shr 16 and 0xff) / 255f
        out[1] = (color shr 8 and 0xff) / 255f
        out[2] = (color and 0xff) / 255f
        out[3] = alpha
    }

    override fun setSpeed(index: Int, x: Float, y: Float) {
        // index must be 0 or 1; any other value throws ArrayIndexOutOfBoundsException.
        layers[index].setSpeed(x = x, y = y)
    }

    companion object {}
}
