/*
 * Walks a display tree depth first and turns coloured quads and textured sprites into vertex data,
 * packing up to 2048 quads into one shared buffer that is drawn with a single indexed call.
 * renderFrame clears the screen, visits the stage's visible children through renderNode, and ends
 * with flush. renderNode sends each node to addSpriteQuad, addAtlasQuad, renderCustom or
 * renderNative. Custom and native renderables flush the pending batch first so that drawing order
 * is kept. The add methods flush whenever a quad's texture, blend mode, premultiplied flag or clip
 * rect differs from the batch's, and flush sets blend, scissor and shader from that batch state
 * before resetting it.
 */
package rs.lib.mp.pixi

import app.common.Log2
import app.common.NativeBridges
import app.diagnostics.CrashReporter
import gl.Geometry
import app.gl.GlFunctions
import app.gl.ShaderProgram
import util.NumberUtils

/**
 * Traverses the DisplayObject tree and collects/draws quads.
 */
class BatchRenderer(private val renderer: MpPixiRenderer, private val nativeContext: NativeBridges) {

    /**
     * Batch capacity in quads. With 4 vertices per quad the largest vertex index is 8191, which
     * fits in the Short index array.
     */
    private val maxQuadCount = 2048
    /**
     * Floats per vertex: 2 position, 2 texture coordinate, 4 colour multiplier and 4 colour
     * offset, matching the four attribute sizes registered in init.
     */
    private val vSize = 12
    /**
     * Shared vertex buffer of 2048 * 12 * 4 = 98304 floats, reused by every batch; each quad
     * occupies 48 consecutive floats starting at 48 * batchQuadCount.
     */
    private val vertices = FloatArray(maxQuadCount * vSize * 4)
    /**
     * Six indices per quad (two triangles), filled once in init; flush only passes how many of
     * them to draw.
     */
    private val indices = ShortArray(maxQuadCount * 6)
    private val geometry = Geometry()

    /**
     * Texture of the pending batch; it is null while the batch is empty, and flush clears it again
     * after drawing or dropping the batch.
     */
    private var currentBuffer: MpTexture? = null
    private var currentShader: ShaderProgram? = null
    /**
     * Clip rect of the pending batch; null after every flush, so the first quad of a batch never
     * causes a flush on clip grounds.
     */
    private var lastClipRect: Rect2? = null
    /**
     * The three shaders are created lazily on first use and then reused for the renderer's
     * lifetime.
     */
    private var plainShader: ShaderProgram? = null
    private var discardShader: ShaderProgram? = null
    private var pmaShader: ShaderProgram? = null
    /**
     * lastDrawCalls holds the value drawCalls had when the latest frame began; drawCalls grows by
     * one per batch drawn, custom render and native render.
     */
    private var lastDrawCalls = 0
    private var drawCalls = 0
    /**
     * lastQuadCount is the quad total of the last finished frame, while quadCount counts quads
     * added in the current frame.
     */
    private var lastQuadCount = 0
    private var quadCount = 0
    /**
     * Quads waiting in the vertex buffer; reset to 0 by flush, including when the batch is
     * dropped.
     */
    private var batchQuadCount = 0
    private var disposed = false
    /**
     * -1 means no texture index has been recorded yet; flush resets neither this nor batchBlend,
     * so both keep the previous batch's values until the next quad overwrites them.
     */
    private var batchTextureId = -1
    private var batchBlend = -1
    /**
     * Whether the pending batch uses premultiplied alpha; it selects the shader and source blend
     * factor in flush and is reset to false there.
     */
    private var premultipliedAlpha = false
    private var pendingMask: DisplayObject? = null

    init {
        // Indices must be filled before setIndices hands the array to the geometry.
        fillIndices()
        geometry.attribSizes.add(2) // position
        geometry.attribSizes.add(2) // textureCoord
        geometry.attribSizes.add(4) // multColor
        geometry.attribSizes.add(4) // colorAdd
        geometry.setIndices(indices)
    }

    /**
     * Both flags are added to a set, so one program variant exists per flag combination; the
     * shader manager loads render_batch.glsl with them.
     */
    private fun createShader(isPma: Boolean, isDiscard: Boolean): ShaderProgram {
        val flags = mutableSetOf<String>()
        if (isDiscard) flags.add("WITH_DISCARD")
        if (isPma) flags.add("PMA")
        return renderer.shaderManager.acquire(renderer, "shaders/render_batch.glsl", flags)
    }

    /**
     * Quad i uses vertices 4i..4i+3 as triangles (0,1,2) and (0,2,3); for example, quad 1 gets
     * 4,5,6,4,6,7.
     */
    private fun fillIndices() {
        for (i in 0 until maxQuadCount) {
            indices[i * 6 + 0] = (i * 4 + 0).toShort()
            indices[i * 6 + 1] = (i * 4 + 1).toShort()
            indices[i * 6 + 2] = (i * 4 + 2).toShort()
            indices[i * 6 + 3] = (i * 4 + 0).toShort()
            indices[i * 6 + 4] = (i * 4 + 2).toShort()
            indices[i * 6 + 5] = (i * 4 + 3).toShort()
        }
    }

    /**
     * Flushes first so that already batched quads are drawn beneath whatever the renderable draws
     * itself.
     */
    private fun renderCustom(renderable: GlRenderable) {
        flush()
        // A clip rect from renderConfig overrides the node's own worldClipRect, and the call
        // throws if both are null.
        val wcr = checkNotNull(renderer.renderConfig ?: renderable.worldClipRect)
        val hasClip = wcr.area() > 0
        if (hasClip) {
            val gl = GlFunctions
            gl.bindFramebuffer(gl.getCustomFramebuffer())
            // The scissor y is taken from the bottom. For example, transform[5] = -0.0025 gives
            // flippedY 800, and a rect with top 100 and height 50 gets y = 800 - 100 - 50 = 650.
            val flippedY = NumberUtils.roundToInt(-2.0 / renderer.transform[5])
            val x = wcr.left.toInt()
            val y = wcr.top.toInt()
            val w = wcr.width.toInt()
            val h = wcr.height.toInt()
            gl.setScissor(x, flippedY - y - h, w, h)
        }
        // Only runs after the scissor is set, so the renderable's output is clipped to wcr when
        // its area is positive.
        renderable.render(renderer, renderer.transform)
        if (hasClip) {
            val gl = GlFunctions
            gl.restoreFramebuffer(gl.getCustomFramebuffer())
        }
        drawCalls++
    }

    /**
     * Each child is cast to DisplayObject, and only children whose isWorldVisible is true are
     * rendered, in list order.
     */
    private fun renderChildren(container: DisplayContainer) {
        val count = container.children.size
        for (i in 0 until count) {
            val child = container.children[i] as DisplayObject
            if (child.isWorldVisible) {
                renderNode(child)
            }
        }
    }

    /**
     * Flushes first so that the batch is drawn before the native output, keeping the order of the
     * tree.
     */
    private fun renderNative(renderable: PixiRenderable) {
        flush()
        // Render without the view matrix and clip rect overrides, restoring them afterwards
        val prevViewMatrix = renderer.viewMatrix
        val prevRenderConfig = renderer.renderConfig
        renderer.viewMatrix = null
        renderer.renderConfig = null
        renderable.render(renderer)
        renderer.viewMatrix = prevViewMatrix
        renderer.renderConfig = prevRenderConfig
        drawCalls++
    }

    /**
     * Appends an untextured coloured quad to the batch, first flushing if the batch is full or its
     * texture index, blend mode, premultiplied flag or clip rect would change.
     */
    private fun addSpriteQuad(colorQuad: ColorQuad) {
        val wcr = checkNotNull(renderer.renderConfig ?: colorQuad.worldClipRect)
        val index = colorQuad.index
        // The value returned by resolveSizeMode is used as the blend mode key for batching.
        val blendMode = colorQuad.resolveSizeMode()

        // Flush before changing batch state
        if (batchQuadCount >= maxQuadCount) {
            flush()
        } else if (batchTextureId != -1 && batchTextureId != index) {
            flush()
        } else if (batchBlend != blendMode) {
            flush()
        } else if (premultipliedAlpha != false) {
            flush()
        } else if (lastClipRect != null && !lastClipRect!!.isSameRect(wcr)) {
            flush()
        }

        // Four corner points in local space, stored as x,y pairs; the array must be non-null here.
        val ver = colorQuad.vertices!!
        // Sixteen floats, four RGBA values per corner, in the same corner order as the vertices.
        val rgba = colorQuad.colorOffsets
        val x0 = ver[0]
        val y0 = ver[1]
        val x1 = ver[2]
        val y1 = ver[3]
        val x2 = ver[4]
        val y2 = ver[5]
        val x3 = ver[6]
        val y3 = ver[7]

        val tm = colorQuad.worldTransform
        val vm = renderer.viewMatrix
        val a00: Float; val a01: Float; val tx: Float
        val a10: Float; val a11: Float; val ty: Float
        // Combines the view matrix with the world transform. For example, vm scaling by 2 and tm
        // translating by (10,5) give a00 = a11 = 2, tx = 20, ty = 10, so the local point (1,1)
        // maps to (22,12).
        if (vm != null) {
            a00 = vm[0] * tm[0] + vm[1] * tm[3]
            a01 = vm[0] * tm[1] + vm[1] * tm[4]
            tx  = vm[0] * tm[2] + vm[1] * tm[5] + vm[2]
            a10 = vm[3] * tm[0] + vm[4] * tm[3]
            a11 = vm[3] * tm[1] + vm[4] * tm[4]
            ty  = vm[3] * tm[2] + vm[4] * tm[5] + vm[5]
        } else {
            a00 = tm[0]; a10 = tm[3]
            a01 = tm[1]; a11 = tm[4]
            tx  = tm[2]; ty  = tm[5]
        }

        val alpha = colorQuad.worldAlpha

        // Computed after any flush above, so a new batch starts writing at offset 0; the third
        // quad of a batch (batchQuadCount 2) starts at 96.
        val vIndex = 12 * batchQuadCount * 4

        // v0
        vertices[vIndex + 0] = a00 * x0 + a01 * y0 + tx
        vertices[vIndex + 1] = a11 * y0 + a10 * x0 + ty
        // The multiplier slots are set to zero and the quad's colour goes into the offset slots;
        // world alpha scales only the fourth offset component.
        vertices[vIndex + 4] = 0f
        vertices[vIndex + 5] = 0f
        vertices[vIndex + 6] = 0f
        vertices[vIndex + 7] = 0f
        vertices[vIndex + 8] = rgba[0]
        vertices[vIndex + 9] = rgba[1]
        vertices[vIndex + 10] = rgba[2]
        vertices[vIndex + 11] = rgba[3] * alpha

        // v1
        vertices[vIndex + 12 + 0] = a00 * x1 + a01 * y1 + tx
        vertices[vIndex + 12 + 1] = a11 * y1 + a10 * x1 + ty
        vertices[vIndex + 12 + 4] = 0f
        vertices[vIndex + 12 + 5] = 0f
        vertices[vIndex + 12 + 6] = 0f
        vertices[vIndex + 12 + 7] = 0f
        vertices[vIndex + 12 + 8] = rgba[4]
        vertices[vIndex + 12 + 9] = rgba[5]
        vertices[vIndex + 12 + 10] = rgba[6]
        vertices[vIndex + 12 + 11] = rgba[7] * alpha

        // v2
        vertices[vIndex + 24 + 0] = a00 * x2 + a01 * y2 + tx
        vertices[vIndex + 24 + 1] = a11 * y2 + a10 * x2 + ty
        vertices[vIndex + 24 + 4] = 0f
        vertices[vIndex + 24 + 5] = 0f
        vertices[vIndex + 24 + 6] = 0f
        vertices[vIndex + 24 + 7] = 0f
        vertices[vIndex + 24 + 8] = rgba[8]
        vertices[vIndex + 24 + 9] = rgba[9]
        vertices[vIndex + 24 + 10] = rgba[10]
        vertices[vIndex + 24 + 11] = rgba[11] * alpha

        // v3
        vertices[vIndex + 36 + 0] = a00 * x3 + a01 * y3 + tx
        vertices[vIndex + 36 + 1] = a11 * y3 + a10 * x3 + ty
        vertices[vIndex + 36 + 4] = 0f
        vertices[vIndex + 36 + 5] = 0f
        vertices[vIndex + 36 + 6] = 0f
        vertices[vIndex + 36 + 7] = 0f
        vertices[vIndex + 36 + 8] = rgba[12]
        vertices[vIndex + 36 + 9] = rgba[13]
        vertices[vIndex + 36 + 10] = rgba[14]
        vertices[vIndex + 36 + 11] = rgba[15] * alpha

        // Records this quad's state so that the next quad can be compared with it.
        batchTextureId = index
        lastClipRect = wcr
        batchBlend = blendMode
        batchQuadCount++
        quadCount++
    }

    /**
     * Appends a textured quad, flushing first when the batch is full or the texture buffer, index,
     * blend mode, premultiplied flag or clip rect differ.
     */
    private fun addAtlasQuad(spt: TextureSprite) {
        val drawer = checkNotNull(spt.requireTexture())
        val tex = drawer.getRect()
        var index = spt.index
        val blendMode = spt.resolveSizeMode()
        val wcr = checkNotNull(renderer.renderConfig ?: spt.worldClipRect)
        val buffer = drawer.texture
        // flipY is set when the buffer's source is not loaded, in which case every v coordinate is
        // mirrored as 1 - v.
        val flipY = !buffer.sourceLoaded
        // The premultiplied flag for the batch comes from isTextureOpaque, and the batch is split
        // whenever it changes.
        val isPma = spt.isTextureOpaque()

        // Flush before changing batch state
        if (batchQuadCount >= maxQuadCount) {
            flush()
        } else if (currentBuffer != null && currentBuffer != buffer) {
            flush()
        } else if (batchTextureId != -1 && batchTextureId != index) {
            flush()
        } else if (batchBlend != blendMode) {
            flush()
        } else if (premultipliedAlpha != isPma) {
            flush()
        } else if (lastClipRect != null && !lastClipRect!!.isSameRect(wcr)) {
            flush()
        }

        val x0: Float; val y0: Float; val x1: Float; val y1: Float
        val x2: Float; val y2: Float; val x3: Float; val y3: Float
        val ver: FloatArray? = spt.vertices
        // When no custom vertices are given, the quad covers the texture rect from the origin; for
        // a 32x16 rect the corners are (0,0), (32,0), (32,16) and (0,16).
        if (ver != null) {
            x0 = ver[0]; y0 = ver[1]; x1 = ver[2]; y1 = ver[3]
            x2 = ver[4]; y2 = ver[5]; x3 = ver[6]; y3 = ver[7]
        } else {
            x0 = 0f; y0 = 0f; x1 = tex.width; y1 = 0f
            x2 = tex.width; y2 = tex.height; x3 = 0f; y3 = tex.height
        }

        val tm = spt.worldTransform
        val vm = renderer.viewMatrix
        val a00: Float; val a01: Float; val tx: Float
        val a10: Float; val a11: Float; val ty: Float
        if (vm != null) {
            a00 = vm[0] * tm[0] + vm[1] * tm[3]
            a01 = vm[0] * tm[1] + vm[1] * tm[4]
            tx  = vm[0] * tm[2] + vm[1] * tm[5] + vm[2]
            a10 = vm[3] * tm[0] + vm[4] * tm[3]
            a11 = vm[3] * tm[1] + vm[4] * tm[4]
            ty  = vm[3] * tm[2] + vm[4] * tm[5] + vm[5]
        } else {
            a00 = tm[0]; a10 = tm[3]
            a01 = tm[1]; a11 = tm[4]
            tx  = tm[2]; ty  = tm[5]
        }

        val texW = buffer.width
        val texH = buffer.height
        val cm = spt.colorMultipliers
        val co = spt.colorOffsets
        // worldAlpha is multiplied by renderer.scale and applied only to the fourth multiplier
        // component of each vertex.
        val alpha = spt.worldAlpha * renderer.scale

        val vIndex = 12 * batchQuadCount * 4
        // Before throwing, both guards record the index, the sprite and its parent in the crash
        // reporter; parent must be non-null there.
        if (batchQuadCount > 50000) {
            val cr = CrashReporter
            cr.setLongKey("vIndex", vIndex.toLong())
            cr.setStringKey("sprite.name", spt.name)
            cr.setStringKey("sprite", spt.toString())
            val parent = checkNotNull(spt.parent)
            cr.setStringKey("parent.name", parent.name)
            cr.setStringKey("parent", spt.parent.toString())
            throw IllegalStateException("too many myQuadCounts=" + batchQuadCount)
        }
        if (vIndex > 100000) {
            val cr = CrashReporter
            cr.setLongKey("vIndex", vIndex.toLong())
            cr.setStringKey("sprite.name", spt.name)
            cr.setStringKey("sprite", spt.toString())
            val parent = checkNotNull(spt.parent)
            cr.setStringKey("parent.name", parent.name)
            cr.setStringKey("parent", spt.parent.toString())
            throw IllegalStateException("The index is too big")
        }

        // v0 (top-left)
        vertices[vIndex + 0] = a00 * x0 + a01 * y0 + tx
        vertices[vIndex + 1] = a11 * y0 + a10 * x0 + ty
        run {
            // UVs are the texture rect divided by the buffer size. For example, left 64 in a
            // 256-wide buffer gives u 0.25, and top 0 with height 32 in a 128-high buffer gives v
            // 0 and 0.25, which become 1 and 0.75 when flipped.
            val vp = tex.left / texW
            val vpY = tex.top / texH
            vertices[vIndex + 2] = vp
            vertices[vIndex + 3] = if (flipY) 1 - vpY else vpY
        }
        // Each corner takes four multiplier and four offset values, so cm and co must hold at
        // least 16 floats.
        vertices[vIndex + 4] = cm[0]
        vertices[vIndex + 5] = cm[1]
        vertices[vIndex + 6] = cm[2]
        vertices[vIndex + 7] = cm[3] * alpha
        vertices[vIndex + 8] = co[0]
        vertices[vIndex + 9] = co[1]
        vertices[vIndex + 10] = co[2]
        vertices[vIndex + 11] = co[3]

        // v1 (top-right)
        vertices[vIndex + vSize + 0] = a00 * x1 + a01 * y1 + tx
        vertices[vIndex + vSize + 1] = a11 * y1 + a10 * x1 + ty
        run {
            val vp = (tex.left + tex.width) / texW
            val vpY = tex.top / texH
            vertices[vIndex + vSize + 2] = vp
            vertices[vIndex + vSize + 3] = if (flipY) 1 - vpY else vpY
        }
        vertices[vIndex + vSize + 4] = cm[4]
        vertices[vIndex + vSize + 5] = cm[5]
        vertices[vIndex + vSize + 6] = cm[6]
        vertices[vIndex + vSize + 7] = cm[7] * alpha
        vertices[vIndex + vSize + 8] = co[4]
        vertices[vIndex + vSize + 9] = co[5]
        vertices[vIndex + vSize + 10] = co[6]
        vertices[vIndex + vSize + 11] = co[7]

        // v2 (bottom-right)
        vertices[vIndex + vSize * 2 + 0] = a00 * x2 + a01 * y2 + tx
        vertices[vIndex + vSize * 2 + 1] = a11 * y2 + a10 * x2 + ty
        run {
            val vp = (tex.left + tex.width) / texW
            val vpY = (tex.top + tex.height) / texH
            vertices[vIndex + vSize * 2 + 2] = vp
            vertices[vIndex + vSize * 2 + 3] = if (flipY) 1 - vpY else vpY
        }
        vertices[vIndex + vSize * 2 + 4] = cm[8]
        vertices[vIndex + vSize * 2 + 5] = cm[9]
        vertices[vIndex + vSize * 2 + 6] = cm[10]
        vertices[vIndex + vSize * 2 + 7] = cm[11] * alpha
        vertices[vIndex + vSize * 2 + 8] = co[8]
        vertices[vIndex + vSize * 2 + 9] = co[9]
        vertices[vIndex + vSize * 2 + 10] = co[10]
        vertices[vIndex + vSize * 2 + 11] = co[11]

        // v3 (bottom-left)
        vertices[vIndex + vSize * 3 + 0] = a00 * x3 + a01 * y3 + tx
        vertices[vIndex + vSize * 3 + 1] = a11 * y3 + a10 * x3 + ty
        run {
            val vp = tex.left / texW
            val vpY = (tex.top + tex.height) / texH
            vertices[vIndex + vSize * 3 + 2] = vp
            vertices[vIndex + vSize * 3 + 3] = if (flipY) 1 - vpY else vpY
        }
        vertices[vIndex + vSize * 3 + 4] = cm[12]
        vertices[vIndex + vSize * 3 + 5] = cm[13]
        vertices[vIndex + vSize * 3 + 6] = cm[14]
        vertices[vIndex + vSize * 3 + 7] = cm[15] * alpha
        vertices[vIndex + vSize * 3 + 8] = co[12]
        vertices[vIndex + vSize * 3 + 9] = co[13]
        vertices[vIndex + vSize * 3 + 10] = co[14]
        vertices[vIndex + vSize * 3 + 11] = co[15]

        // Records the batch state used by the comparisons above and by flush.
        currentBuffer = buffer
        batchTextureId = index
        batchBlend = blendMode
        lastClipRect = wcr
        premultipliedAlpha = isPma
        batchQuadCount++
        quadCount++
    }

    private fun getPlainShader(): ShaderProgram {
        if (plainShader == null) {
            plainShader = createShader(false, false)
        }
        return plainShader!!
    }

    /** Shader used for premultiplied-alpha textures. */
    private fun getPmaShader(): ShaderProgram {
        if (pmaShader == null) {
            pmaShader = createShader(true, false)
        }
        return pmaShader!!
    }

    private fun getDiscardShader(): ShaderProgram {
        if (discardShader == null) {
            discardShader = createShader(false, true)
        }
        return discardShader!!
    }

    /**
     * Binds immediately as well as recording the shader, so flush can tell whether the discard
     * shader is active.
     */
    private fun useShader(shader: ShaderProgram?) {
        currentShader = shader
        currentShader!!.bind()
    }

    /**
     * Draws the pending batch with blend, scissor and shader chosen from the batch state, then
     * clears that state; it does nothing when no quads are pending.
     */
    fun flush() {
        if (batchQuadCount == 0) return

        val curBuffer = currentBuffer
        if (curBuffer != null) {
            // A batch whose buffer has no GL texture is discarded without drawing and without
            // counting a draw call.
            if (!curBuffer.hasGlTexture()) {
                batchQuadCount = 0
                currentBuffer = null
                lastClipRect = null
                return
            }
            curBuffer.addRenderCount(0)
        }
        drawCalls++

        val gl = GlFunctions
        gl.bindFramebuffer(gl.getDefaultFramebuffer())
        // Texture index 0 selects a blend with destination factor one; when the renderer is
        // frozen, alpha is blended separately. Any other index uses ordinary source-over blending.
        if (batchTextureId == 0) {
            if (renderer.isFrozen()) {
                gl.blendFuncSeparate(
                    gl.srcAlpha(), gl.one(),
                    gl.oneMinusSrcAlpha(), gl.one(),
                )
            } else {
                val src = if (premultipliedAlpha)
                    gl.oneMinusSrcAlpha()
                else
                    gl.srcAlpha()
                gl.blendFunc(src, gl.one())
            }
        } else {
            gl.blendFunc(gl.srcAlpha(), gl.oneMinusSrcAlpha())
        }

        val wcr = lastClipRect
        // The scissor is applied only when the batch has a clip rect with positive area, using the
        // same bottom-based y as renderCustom.
        val hasClip = wcr != null && wcr.area() > 0.0
        if (wcr != null && hasClip) {
            gl.bindFramebuffer(gl.getCustomFramebuffer())
            val flippedY = NumberUtils.roundToInt(-2.0 / renderer.transform[5])
            gl.setScissor(
                wcr.left.toInt(), flippedY - wcr.top.toInt() - wcr.height.toInt(),
                wcr.width.toInt(), wcr.height.toInt()
            )
        }

        // While a mask is drawn, renderNode has already selected the discard shader, so it is
        // kept; otherwise the shader follows the premultiplied flag.
        if (discardShader != null && currentShader === discardShader) {
            // The mask pass keeps the discard shader selected in renderNode.
        } else if (premultipliedAlpha) {
            useShader(getPmaShader())
        } else {
            useShader(getPlainShader())
        }

        val shader = checkNotNull(currentShader)
        shader.bind()
        // The renderer's transform is uploaded as the model-view matrix for every batch, since
        // vertex positions are already combined with the world and view matrices.
        shader.setMatrix3("uMVMatrix", renderer.transform, 1)
        // Draws 6 indices per quad, so 10 pending quads draw 60 indices from the shared array.
        geometry.draw(vertices, null, gl.getIndexType(), batchQuadCount * 6)

        if (hasClip) {
            gl.restoreFramebuffer(gl.getCustomFramebuffer())
        }
        // Resetting here lets the next quad start a fresh batch at vertex offset 0.
        batchQuadCount = 0
        currentBuffer = null
        lastClipRect = null
        premultipliedAlpha = false
    }

    /**
     * Renders one frame: clears to the stage colour, renders each visible stage child, then
     * flushes whatever remains batched.
     */
    fun renderFrame() {
        val stage = checkNotNull(renderer.stage)
        quadCount = 0

        val gl = GlFunctions
        gl.clearColor(stage.getBackgroundColor()[0], stage.colorRgb[1], stage.colorRgb[2], 1.0f)
        gl.clear(gl.colorBufferBit())
        // Stores the count accumulated since the previous frame began before zeroing it.
        lastDrawCalls = drawCalls
        drawCalls = 0

        // Starts each frame with the plain shader so that a frame never begins with the discard
        // shader left selected.
        useShader(getPlainShader())

        for (i in 0..<stage.children.size) {
            val child = stage.children[i] as DisplayObject
            if (child.isWorldVisible) renderNode(child)
        }

        // Flushes the last partial batch before onPrepare, because quads still pending would
        // otherwise not be drawn this frame.
        flush()
        renderer.onPrepare()
        lastQuadCount = quadCount
        quadCount = 0
    }

    /**
     * Draws a node and, for containers, its subtree. A mask is first written into the stencil
     * buffer, and the node is then drawn only where the mask wrote.
     */
    fun renderNode(dob: DisplayObject) {
        val mask = dob.mask
        if (mask != null) {
            // Pending quads are drawn before the stencil state changes so that they are not
            // masked.
            flush()
            val gl = GlFunctions
            gl.clear(gl.stencilBufferBit())
            // While the mask is drawn, only the alpha channel is written, and every fragment that
            // passes stores stencil value 1.
            gl.colorMask(false, false, false, true)
            gl.stencilOp(gl.keep(), gl.keep(), gl.replace())
            gl.stencilFunc(gl.always(), 1, -0x1)

            gl.bindFramebuffer(gl.getMaskFramebuffer())
            useShader(getDiscardShader())
            // The mask node is rendered recursively whatever its own visibility.
            renderNode(mask)
            // Draws the mask's quads with the discard shader before switching back to the plain
            // shader.
            flush()
            useShader(getPlainShader())

            gl.colorMask(true, true, true, true)
            // From here on, only fragments where the stencil equals 1, that is, where the mask
            // drew, are kept.
            gl.stencilFunc(gl.equal(), 1, -0x1)

            val e = gl.getError()
            if (e != gl.noError()) {
                Log2.error("Error: " + gl.describeError(e))
            }
        }

        // Exactly one of these three branches runs, in this priority order; the check below can
        // still render the same node's children.
        if (dob is ColorQuad) {
            val colorQuad = dob
            addSpriteQuad(colorQuad)
        } else if (dob is TextureSprite) {
            val atlasQuad = dob
            addAtlasQuad(atlasQuad)
        } else if (dob is GlRenderable) {
            val renderable = dob
            renderCustom(renderable)
        }
        // A PixiRenderable renders itself natively; otherwise a container's children are traversed.
        if (dob is PixiRenderable) {
            // A PixiRenderable renders itself instead of having its children traversed, even when
            // it is also a container.
            renderNative(dob)
        } else if (dob is DisplayContainer) {
            renderChildren(dob)
        }
        // Flushes the node's quads while the mask setup is still active, then restores the mask
        // framebuffer.
        if (mask != null) {
            flush()
            val gl = GlFunctions
            gl.restoreFramebuffer(gl.getMaskFramebuffer())
        }

        if (mask != null) {
            pendingMask = null
            flush()
        }
    }

    /**
     * Only sets the flag that isDisposed reports; nothing in this class reads it.
     */
    fun markDisposed() {
        disposed = true
    }

    fun getLastDrawCalls(): Int {
        return lastDrawCalls
    }

    fun getLastQuadCount(): Int {
        return lastQuadCount
    }

    val isDisposed: Boolean get() = disposed

    companion object
}
