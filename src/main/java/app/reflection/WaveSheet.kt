/*
 * Draws a field of small textured sprites, two triangles each, whose motion comes from a wave
 * shader driven by a clock. Property setters mark the mesh dirty and reschedule a ThreadBoundCall
 * whose task either rebuilds every sprite or, after a scale change alone, resizes them in place.
 * doRender draws only once both vertex and index arrays exist and passes clock, frame width,
 * period and color as uniforms. Enabling or showing the sheet triggers a rebuild, and disabling
 * drops the arrays.
 */
package app.reflection

import color.ColorTransformUtil
import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.common.Task2
import app.gl.GlFunctions
import gl.Geometry
import util.NumberUtils
import random.RandomSource
import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.thread.ThreadBoundCall
import kotlin.math.abs

class WaveSheet(texture: MpTexture): GlRenderable() {
    private val mesh = Geometry()
    /**
     * Last clock value drawn; doRender reuses it while playing is false, so a paused sheet holds
     * still.
     */
    private var lastTimeMs = (App.timeMs()/DebugFlags.timeScale).toLong()
    /**
     * Offset of the wave clock in ms; sheets with the same phase wave in step.
     */
    var phase = 0f

    companion object

    private var initialized = false
    private var colorSource = ColorTransformUtil.create()
    private var vertices: FloatArray? = null
    private var perspectives: FloatArray? = null
    private var renderVertices: FloatArray? = null
    private var indices: ShortArray? = null
    private var baseOffset = 0f
    private var bottomY = 0f
    private var frameWidth = 0f
    private var frameHeight = 0f
    private var verticesDirty = false
    private var indicesDirty = false
    private val updateTimer: ThreadBoundCall
    @JvmField
    var periodMs = 1000L
    @JvmField
    var playing = false
    private var targetScale = 1f
    private val texture: MpTexture = texture
    @JvmField
    var waveShiftXDiameter = 120f
    /**
     * Disabling frees the arrays; re-enabling rebuilds them through resetBuffers.
     */
    override fun setEnabled(value: Boolean) {
        if (super.isEnabled() == value) return
        super.setEnabled(value)
        if (!value) {
            renderVertices = null
            indices = null
            vertices = null
            return
        }
        this.resetBuffers()
    }
    /**
     * Hiding keeps the arrays; showing rebuilds them.
     */
    override fun setVisible(value: Boolean) {
        if (super.isVisible() == value) return
        super.setVisible(value)
        if (value) {
            this.resetBuffers()
        }
    }
    /**
     * A full rebuild wins over the resize pass, since it already uses the current scale. The early
     * return keeps both flags set, and setEnabled or setVisible reschedule a rebuild anyway.
     */
    private val waveTask =  object: Task2 {
            override fun run() {
                if (!isEnabled || !isVisible) return
                if (verticesDirty) {
                    buildVertices()
                } else if (indicesDirty) {
                    updateVertexCoordinates()
                }
                verticesDirty = false
                indicesDirty = false
            }
         }

    private val color = floatArrayOf(1f, 1f, 1f, 1f)
    private var sourceHeight = 100f
    private var sourceWidth = 100f
    private var amplitudeScale = 1f
    var amplitude = 80f
        set(value) {
            if (field == value) return
            field = value
            resetBuffers()
        }
    var margin = 50f
        set(value) {
            if (field == value) return
            field  = value
            resetBuffers()
        }
    var sheetHeight = 100f
        set(value) {
            if (field == value) return
            field = value
            resetBuffers()
        }
    var frequency = 0.001f
        set(value) {
            if (field == value) return
            // Changes smaller than 0.0001 are ignored and trigger no rebuild.
            if (abs(field - value) < 0.0001) return
            field = value
            resetBuffers()
        }
    private var scale = 1f

    init {
        updateTimer = ThreadBoundCall(waveTask, "WaveSheet")
        // Attribute sizes 2, 2, 1 match the five floats per vertex written in buildVertices.
        mesh.attribSizes.add(2)
        mesh.attribSizes.add(2)
        mesh.attribSizes.add(1)
    }

    private fun createProgramAndUpload() {
        this.shader = renderer.shaderManager.acquire(renderer, "shaders/wave_sheet.glsl")
    }

    /**
     * Nulling renderVertices and indices makes doRender skip drawing until the scheduled task
     * rebuilds them.
     */
    private fun resetBuffers() {
        verticesDirty = true
        renderVertices = null
        indices = null
        updateTimer.reschedule()
    }

    /**
     * With margin 50, baseOffset 0, sourceHeight 100, sheetHeight 100 and frequency 0.001:
     * sourceWidth is 100, bottomY 300, depth 100, halfDelta 100, slope 1, so n = round(200 * 100 *
     * 0.001) = 20 sprites.
     */
    private fun buildVertices() {
        sourceWidth = (margin + baseOffset) * sourceHeight / margin;
        bottomY = sourceHeight * (margin + sheetHeight) / margin;
        val depth = sheetHeight - this.baseOffset;
        val halfDelta = (bottomY - sourceWidth) / 2f
        val slope = halfDelta / depth;
        val n = NumberUtils.roundToInt((bottomY - sourceWidth) * (sheetHeight - this.baseOffset) * this.frequency)
        // A zero count leaves the arrays null, so nothing is drawn until another setter rebuilds.
        if (n == 0) {
            Log2.warn("WaveSheet, n=0");
            return;
        }
        val uStep = 40f / texture.width
        val vStep = 8f / texture.height
        this.frameWidth = 40.0f;
        this.frameHeight = 8.0f;
        val sheetVertices = amplitude * (1.0f - (margin / (this.baseOffset + margin)));
        // 4 vertices per sprite, 5 floats per vertex: x, y, u, v, time offset
        val vertices = FloatArray(n * 4 * 5);
        val perspectives = FloatArray(n)
        var i = 0
        for (k in 0 until n) {
            val rnd = RandomSource
            val x = rnd.nextFloat() * (sourceWidth + bottomY) / 2.0f;
            val y = rnd.nextFloat() * depth;
            val pos0: Float;
            val pos1: Float;
            // Points left of the line x = halfDelta - y * slope are shifted right by sourceWidth /
            // 2 and measured back from sheetHeight; the rest are shifted left by bottomY / 2 and
            // measured from baseOffset.
            if (x < (halfDelta - (y * slope))) {
                pos0 = x + sourceWidth / 2.0f;
                pos1 = sheetHeight - y;
            } else {
                pos0 = x - bottomY / 2.0f;
                pos1 = this.baseOffset + y;
            }
            // With margin 50, a sprite at depth 0 gets perspective 1 and one at depth 100 gets 50
            // / 150, about 0.33, shrinking its size and moving it upward.
            val perspective = this.margin / (pos1 + this.margin);
            val left = pos0 * perspective - this.waveShiftXDiameter / 2.0f;
            val top = -amplitude * (1.0f - perspective) + sheetVertices;
            val size = this.scale * this.amplitudeScale * perspective;
            val spriteWidth = this.frameWidth * size;
            val spriteHeight = this.frameHeight * size;
            val waveTimeOffsetMs = rnd.nextFloat() * this.periodMs * 1000.0f;
            vertices[i + 0] = left;
            vertices[i + 1] = top;
            vertices[i + 2] = 0.0f;
            vertices[i + 3] = 0.0f;
            vertices[i + 4] = waveTimeOffsetMs;
            i += 5;
            // Perspective is kept per sprite so the size-only pass can reuse it.
            perspectives[k] = perspective;
            val right = spriteWidth + left;
            vertices[i + 0] = right;
            vertices[i + 1] = top;
            val u = 0.0f + uStep;
            vertices[i + 2] = u;
            vertices[i + 3] = 0.0f;
            vertices[i + 4] = waveTimeOffsetMs;
            i += 5;
            vertices[i + 0] = left;
            val bottom = top + spriteHeight;
            vertices[i + 1] = bottom;
            vertices[i + 2] = 0.0f;
            val v = 0.0f + vStep;
            vertices[i + 3] = v;
            vertices[i + 4] = waveTimeOffsetMs;
            i += 5;
            vertices[i + 0] = right;
            vertices[i + 1] = bottom;
            vertices[i + 2] = u;
            vertices[i + 3] = v;
            vertices[i + 4] = waveTimeOffsetMs;
            i += 5
        }
        this.vertices = vertices
        this.perspectives = perspectives
        // Each sprite's four vertices form two triangles, (0, 1, 2) and (1, 3, 2). Indices are
        // Shorts, so values stay correct only while 4 * n is at most 32767.
        val indices = ShortArray(n * 6);
        var vertexIndex = 0;
        var j = 0;
        for (k in 0 until n) {
            indices[j + 0] = (vertexIndex + 0).toShort()
            val second = (vertexIndex + 1).toShort()
            indices[j + 1] = second
            val third = (vertexIndex + 2).toShort()
            indices[j + 2] = third
            indices[j + 3] = second
            indices[j + 4] = (vertexIndex + 3).toShort()
            indices[j + 5] = third
            j += 6
            vertexIndex += 4
        }
        this.indices = indices;
        // renderVertices shares the array with vertices, so the in-place resize pass reaches the
        // next draw without copying.
        this.renderVertices = vertices
    }

    /**
     * Resizes the sprites in place after a scale change and keeps left and top. Perspective is
     * read back from the per-sprite array stored at build.
     */
    private fun updateVertexCoordinates() {
        val vertices = this.vertices;
        if (vertices == null) {
            Log2.warn("WaveSheet.updateVertexCoordinates(), myVertices missing");
            return;
        }
        val perspectives = this.perspectives ?: return
        // Twenty floats per sprite: four vertices of five floats.
        val n: Int = (vertices.size.toFloat() / 20).toInt()
        var i: Int = 0;

        // Only the right edge (vertices 1 and 3) and the bottom edge (vertices 2 and 3) move;
        // left, top, UVs and time offsets keep their built values.
        for (k in 0 until n) {
            val left = vertices[i + 0] + 0.0f
            val top = vertices[i + 1]
            i += 5
            val perspective = perspectives[k]
            val size = this.scale * this.amplitudeScale * perspective
            val spriteWidth = this.frameWidth * size
            val spriteHeight = this.frameHeight * size
            val right = left + spriteWidth
            vertices[i + 0] = right
            i += 5
            val bottom = top + spriteHeight
            vertices[i + 1] = bottom
            i += 5
            vertices[i + 0] = right
            vertices[i + 1] = bottom
            i += 5
        }
    }

    override fun doDispose() {
        if (isGlInitialized()) {
            mesh.dispose()
        }
        // Assigning isEnabled goes through setEnabled, which drops the vertex and index arrays.
        playing = false
        isEnabled = false
        this.vertices = null
        // Cancelling the pending call stops a queued rebuild from running on a disposed sheet.
        this.updateTimer.cancelPending()
        this.updateTimer.onReset()
        super.doDispose()
    }

    override fun doInit() {
        initialized = true;
        this.createProgramAndUpload();
        this.resetBuffers();
    }

    override fun doRender(matrix: FloatArray) {
        // Returns without drawing until buildVertices has produced both arrays and the texture has
        // a GL texture.
        val theVertices = this.renderVertices ?: return
        val theIndices = this.indices ?: return
        val shader = this.shader ?: error("Required value was null.")
        if (!this@WaveSheet.texture.hasGlTexture()) return
        this@WaveSheet.texture.addRenderCount(0)
        if (!initialized) {
            Log2.warn("WaveSheet is not initialized, this.hashCode=${hashCode()}");
            return;
        }
        shader.bind()
        shader.setMatrix3("uMVMatrix", matrix, 1);
        val glf = GlFunctions;
        glf.activeTexture(glf.texture0());
        glf.blendFunc(glf.srcAlpha(), glf.oneMinusSrcAlpha());
        var time =  (App.timeMs()/DebugFlags.timeScale).toLong()
        if (!playing) {
            time = lastTimeMs
        }
        lastTimeMs = time

        val  modulo = 3600000 // раз в час
        // Wrapping at one hour keeps the float sent as uTime small.
        time %= modulo
        val frameU = 40.0f / this@WaveSheet.texture.width
        shader.setFloat("uTime", time.toFloat() + phase)
        shader.setFloat("uFrameWidth", frameU)
        shader.setFloat("uFrameCount", 40.0f)
        shader.setFloat("uPeriodMs", this.periodMs.toFloat());
        shader.setFloat("uWaveShiftXDiameter", this.waveShiftXDiameter);
        shader.setVec4Array("uColor", color.copyOf(), 1);
        mesh.setIndices(theIndices)
        mesh.draw(theVertices, null, glf.getIndexType(), theIndices.size);
    }

    /**
     * Sums entries 0–2 with entries 4–6 of the array from getColorSource into the RGB uniform;
     * alpha stays at 1. Changes to that array reach the shader only after this call.
     */
    fun updateColor() {
        val source = colorSource
        val target = color
        target[0] = source[0] + source[4]
        target[1] = source[1] + source[5]
        target[2] = source[2] + source[6]
    }

    fun getColorSource(): FloatArray {
        return colorSource
    }

    fun getAmplitudeScale(): Float {
        return this.amplitudeScale;
    }

    fun setAmplitudeScale(amplitudeScale: Float) {
        if (this.amplitudeScale == amplitudeScale) return;
        this.amplitudeScale = amplitudeScale;
        this.resetBuffers();
    }

    fun getBaseOffset(): Float {
        return this.baseOffset;
    }

    fun setBaseOffset(baseOffset: Float) {
        if (this.baseOffset == baseOffset) return;
        this.baseOffset = baseOffset;
        this.resetBuffers();
    }

    fun getSourceHeight(): Float = sourceHeight

    /** The wave size that setScale last took. */
    fun getWaveScale(): Float = targetScale

    fun setSourceHeight(sourceHeight: Float) {
        if (this.sourceHeight == sourceHeight) return;
        this.sourceHeight = sourceHeight;
        this.resetBuffers();
    }

    /**
     * Small changes are ignored: from scale 1, a request of 1.05 does nothing, while 1.2 is
     * applied and queues only the resize pass, not a rebuild.
     */
    override fun setScale(scale: Float) {
        if (this.targetScale == scale) return;
        if (abs(this.scale - scale) < 0.1f) return;
        this.targetScale = scale;
        this.scale = scale;
        this.indicesDirty = true;
        this.updateTimer.reschedule();
    }
}
