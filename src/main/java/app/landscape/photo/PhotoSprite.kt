/*
 * Draws the landscape photo as a single textured quad, shaded by a program whose variant depends
 * on whether a depth texture is present and whether parallax is active. doInit acquires the
 * shader, and setParallaxShift swaps it whenever parallax turns on or off. The vertex data is
 * rebuilt lazily in doRender whenever the dirty flag is set. Changes to focus, shift, world alpha,
 * color transform or the landscape context set that flag, the last through a listener added while
 * on stage. Each render binds up to three textures, sets the depth and parallax uniforms, and
 * draws two triangles with alpha blending.
 */
package app.landscape.photo

import color.ColorUtil
import app.common.Log2
import app.gl.GlFunctions
import gl.Mesh as SpriteMesh
import kotlin.math.max
import observable.LandscapeContext
import observable.RenderConstants
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.PointF2
import yo.lib.mp.model.landscape.DepthInfo

/**
 * Photo sprite with optional depth map and parallax shift.
 */
class PhotoSprite(landscapeContext: LandscapeContext, depthInfo: DepthInfo?, texture: MpTexture, depthTexture: MpTexture?, parallaxTexture: MpTexture?) : GlRenderable() {
    private val landscapeContext: LandscapeContext
    /**
     * Holds the RGB parts of the landscape air color, refreshed in validate and passed to the
     * shader as a vec3.
     */
    private val airColor: FloatArray = FloatArray(3)
    private val mesh: SpriteMesh = SpriteMesh()
    private val _depthInfo: DepthInfo?
    private var dirty = true
    private var _focus = 0.0f
    private var visibilityK = 0.0f
    private var parallaxEnabled = false
    private val offset = PointF2()
    private val shift = PointF2()
    /**
     * Holds 4 vertices of 8 floats each: position 2, texture coordinates 2 and color 4, matching
     * the three attribs added in init.
     */
    private val vertices = FloatArray(32)
    private val indices = ShortArray(6)
    private val depthTexture: MpTexture?
    private val parallaxTexture: MpTexture?
    private val texture: MpTexture
    private val invalidateListener: EventListener<DeltaEvent>

    init {
        this.landscapeContext = landscapeContext
        this._depthInfo = depthInfo
        this.texture = texture
        this.depthTexture = depthTexture
        this.parallaxTexture = parallaxTexture
        invalidateListener = object : EventListener<DeltaEvent> {
            override fun onEvent(e: DeltaEvent) {
                invalidate()
            }
        }
        mesh.attribs.add(2)
        mesh.attribs.add(2)
        mesh.attribs.add(4)
    }

    /**
     * The previous shader is released before the new one is acquired. PARALLAX and WITH_DEPTH
     * select the shader variant from the current parallax flag and the presence of a depth
     * texture.
     */
    private fun createProgramAndUpload() {
        this.invalidate()
        if (this.shader != null) {
            this.renderer.shaderManager.release(shader, false)
        }
        val shaderDefs = HashSet<String>()
        shaderDefs.add("PRECISION_ADJUSTMENT_K 1000.0")
        if (this.parallaxEnabled) {
            shaderDefs.add("PARALLAX")
        }
        if (depthTexture != null) {
            shaderDefs.add("WITH_DEPTH")
        }
        this.shader = this.renderer.shaderManager.acquire(this.renderer, "shaders/photo_sprite.glsl", shaderDefs)
    }

    /**
     * Clears the dirty flag and rebuilds the quad. Vertices 0 and 3 lie on the left, 1 and 2 on
     * the right, 0 and 1 at the top, and 2 and 3 at the bottom.
     */
    private fun validate() {
        dirty = false
        var index = 0
        val worldAlpha = this.worldAlpha

        for (i in 0..3) {
            var x: Float
            var u: Float
            // The quad is widened by the shift on both sides, and u runs past 0 to 1 to match.
            // Example: width 1000 and shift.x 10 give x from -10 to 1020 and u from -0.01 to 1.02.
            if (i != 0 && i != 3) {
                x = this.texture.width + 2 * shift.x
                u = 1 + 2 * shift.x / this.texture.width.toFloat()
            } else {
                u = -shift.x / this.texture.width.toFloat()
                x = -shift.x
            }

            var y: Float
            var v: Float
            if (i != 0 && i != 1) {
                y = this.texture.height + 2 * shift.y
                v = 1 + 2 * shift.y / this.texture.height.toFloat()
            } else {
                v = -shift.y / this.texture.height.toFloat()
                y = -shift.y
            }

            vertices[index + 0] = x
            vertices[index + 1] = y
            vertices[index + 2] = u
            vertices[index + 3] = v
            val tr = this.compositeColorTransform
            // Color is written only when a composite transform exists. Its alpha is multiplied by
            // worldAlpha, which is why a change to world alpha marks the sprite dirty.
            if (tr != null) {
                vertices[index + 4] = tr[0]
                vertices[index + 5] = tr[1]
                vertices[index + 6] = tr[2]
                vertices[index + 7] = tr[3] * worldAlpha
            }

            index += 8
        }

        indices[0] = 0
        indices[1] = 1
        indices[2] = 2
        indices[3] = 0
        indices[4] = 2
        indices[5] = 3

        // Visibility is clamped from below by RenderConstants.minVisibilityK.
        visibilityK = max(RenderConstants.minVisibilityK, landscapeContext.visibilityK)
        ColorUtil.fillRgb(airColor, landscapeContext.airColor)
    }

    fun setFocus(focus: Float) {
        if (focus.isNaN()) throw IllegalArgumentException("focus must not be NaN")
        else if (_focus == focus) return
        _focus = focus
        invalidate()
    }

    /**
     * The offset is read only as a uniform in each render, so changing it does not mark the
     * vertices dirty.
     */
    fun setOffset(offsetX: Float, offsetY: Float) {
        if (offset.x == offsetX && offset.y == offsetY) return
        offset.x = offsetX
        offset.y = offsetY
    }

    override fun doRender(transform: FloatArray) {
        if (!this.isVisible) return
        // Without a GL texture, an error is logged and nothing is drawn that frame.
        if (!this.texture.hasGlTexture()) {
            Log2.logSevere("PhotoSprite, texture bind error")
        } else {
            // The argument is the texture slot: 0 for the photo, 1 for depth, 2 for parallax.
            this.texture.addRenderCount(0)
            if (this.depthTexture != null) {
                this.depthTexture.addRenderCount(1)
            }

            if (parallaxEnabled) {
                val parx: MpTexture = this.parallaxTexture ?: error("Required value was null.")
                parx.addRenderCount(2)
            }

            if (this.dirty) {
                this.validate()
            }

            val sh = shader ?: error("Required value was null.")
            sh.bind()
            if (this.depthTexture != null) {
                val depthInfo = _depthInfo ?: error("Required value was null.")
                val horizonMeters = depthInfo.horizonMeters.toFloat()
                // Meter values from the depth info are divided by 1000 before they go to the
                // shader.
                sh.setFloat("nearMeters", depthInfo.nearMeters.toFloat() / 1000.0f)
                sh.setFloat("farMeters", depthInfo.farMeters.toFloat() / 1000.0f)
                sh.setFloat("horizonStartDepth", depthInfo.horizonStartDepth.toFloat())
                sh.setFloat("horizonMeters", horizonMeters / 1000.0f)
                sh.setFloat("visibilityK", visibilityK)
                val vector = floatArrayOf(airColor[0], airColor[1], airColor[2])
                sh.setVec3Array("airColor", vector, 1)
            }

            if (parallaxEnabled) {
                // The offset is normalised by texture size: an offset.x of 50 on a texture 1000
                // wide becomes 0.05.
                sh.setVec2Array("offset", floatArrayOf(offset.x / this.texture.width.toFloat(), offset.y / this.texture.height.toFloat()), 1)
                sh.setFloat("focus", _focus)
            }

            sh.setMatrix3("uMVMatrix", transform, 1)
            val graphics = GlFunctions
            graphics.glEnable(graphics.blend())
            graphics.blendFunc(graphics.srcAlpha(), graphics.oneMinusSrcAlpha())
            mesh.draw(vertices, indices, graphics.triangles())
            GlFunctions.checkGlError("after PhotoSprite.doRender()")
        }
    }

    override fun doStageAdded() {
        this.invalidate()
        landscapeContext.onChange.add(invalidateListener)
        super.doStageAdded()
    }

    override fun doStageRemoved() {
        landscapeContext.onChange.remove(invalidateListener)
        super.doStageRemoved()
    }

    /**
     * Parallax is on only when a parallax texture exists and the shift is non-zero. The shader is
     * rebuilt here only if one already exists; otherwise doInit picks up the current flag.
     */
    fun setParallaxShift(x: Float, y: Float) {
        if (shift.x == x && shift.y == y) {
            return
        }
        shift.x = x
        shift.y = y
        val enabled = this.parallaxTexture != null && (x != 0.0f || y != 0.0f)
        if (this.parallaxEnabled != enabled) {
            this.parallaxEnabled = enabled
            if (this.shader != null) {
                this.createProgramAndUpload()
            }
        }
        this.invalidate()
    }

    override fun hitTest(px: Float, py: Float): Boolean {
        if (super.hitTest(px, py)) {
            return true
        } else {
            val w = this.texture.width
            val h = this.texture.height
            // Only points strictly inside the texture bounds count as hits, so points on the edges
            // miss.
            return if (px > 0.0f && px < w.toFloat() && py > 0.0f && py < h.toFloat()) true else false
        }
    }

    override fun invalidateWorldAlpha() {
        super.invalidateWorldAlpha()
        this.dirty = true
    }

    override fun updateColorTransform() {
        this.invalidate()
        // Without a parent, the existing composite transform is kept, but the sprite is still
        // marked dirty.
        val parentSprite = this.parent ?: return
        this.compositeColorTransform = parentSprite.compositeColorTransform
    }

    private fun invalidate() {
        this.dirty = true
    }

    override fun doInit() {
        this.createProgramAndUpload()
    }

    companion object
}
