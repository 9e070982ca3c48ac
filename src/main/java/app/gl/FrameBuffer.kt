/*
 * Wraps one GL framebuffer object that has up to four color textures and an optional stencil
 * renderbuffer, all sized width × height. bind() saves the current viewport and framebuffer
 * binding, binds this object, can re-attach its color textures, and sets a full-size viewport.
 * unbind() puts back what bind() saved. The constructor already leaves this object bound with
 * dirty set, so a matching unbind() is expected after setup. Textures made by
 * createColorAttachment() are tracked as owned and disposed here, while textures passed to
 * attachTexture() are only referenced. Every method issues GL calls, so it needs the GL context
 * current on the calling thread.
 */
package app.gl

import app.common.Log2
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture

/** Framebuffer instance: stores/retrieves FBO handle and all the related data like attachments,
 * renderbuffer objects, viewport state and dimensions. */
class FrameBuffer(
    private val renderer: MpPixiRenderer, private var width: Int, private var height: Int
) {

    /**
     * Set by the constructor and bind(), cleared by unbind(). While true, unbind() restores the
     * saved viewport and clear() does work, so clear() only acts between a bind and its unbind.
     */
    private var dirty = false

    /**
     * Slot count that the loops in bind() and resize() walk; it matches the size of the three
     * attachment arrays.
     */
    private val attachmentCount = 4

    /**
     * One-element arrays because the GL gen and delete calls read and write IntArrays; after
     * release() the id goes back to 0.
     */
    private val framebufferIds = intArrayOf(0)
    /**
     * Slot i maps to GL_COLOR_ATTACHMENT0 + i. bind(true) stops at the first empty slot, so slots
     * 0 and 2 filled with 1 empty re-attach only slot 0.
     */
    private val colorAttachments = arrayOfNulls<MpTexture>(4)
    /**
     * Holds only the textures this object created, at the same index as in colorAttachments. Only
     * these are disposed by release() and createColorAttachment().
     */
    private val ownedTextures = arrayOfNulls<MpTexture>(4)
    /**
     * 0 means there is no stencil renderbuffer; resize() rebuilds it only when this is non-zero.
     */
    private val renderbufferIds = intArrayOf(0)

    /**
     * x, y, width and height from the GL_VIEWPORT query, in that order, as passed back to
     * setViewport() by unbind().
     */
    private val viewportRect = IntArray(4)
    private val savedFramebuffer = IntArray(1)

    /**
     * Saves the viewport and binding before binding the new object so that the first unbind() can
     * return to them.
     */
    init {
        GlFunctions.getIntegerv(GlFunctions.framebufferBinding(), savedFramebuffer)
        GlFunctions.getIntegerv(GlFunctions.viewportEnum(), viewportRect)
        dirty = true

        GlFunctions.genFramebuffers(1, framebufferIds)
        GlFunctions.bindFramebuffer(GlFunctions.framebuffer(), framebufferIds[0])
    }

    /**
     * Used by resize(), which only needs the object bound for the renderbuffer and status check
     * and does not re-attach the textures first.
     */
    fun bindWithoutAttachments() = bind(false)

    /**
     * Meant to be paired with unbind(). A second bind() before unbind() saves this object's own
     * binding and full-size viewport, so unbind() would then restore those instead of the earlier
     * state.
     */
    fun bind(attach: Boolean) {
        dirty = true

        GlFunctions.getIntegerv(GlFunctions.viewportEnum(), viewportRect)

        GlFunctions.getIntegerv(GlFunctions.framebufferBinding(), savedFramebuffer)

        GlFunctions.bindFramebuffer(GlFunctions.framebuffer(), framebufferIds[0])

        // Skips re-attaching when slot 0 is empty; otherwise attaches each filled slot up to the
        // first gap.
        if (attach && colorAttachments[0] != null) {
            var i = 0
            while (i < attachmentCount) {
                val texture = colorAttachments[i] ?: break
                GlFunctions.framebufferTexture2D(
                    GlFunctions.framebuffer(),
                    GlFunctions.colorAttachment0() + i,
                    GlFunctions.texture2D(),
                    texture.glTexture,
                    0
                )
                i++
            }
        }

        GlFunctions.setViewport(0, 0, width, height)
    }

    /**
     * Only logs when the id is not a framebuffer name; nothing is thrown and the caller continues.
     */
    fun assertFramebuffer() {
        if (!GlFunctions.isFramebuffer(framebufferIds[0])) {
            Log2.error("Not a framebuffer")
        }
    }

    /**
     * Checks whatever framebuffer is bound now, not necessarily this one, so call it while bound;
     * from is added to the log line to show the caller.
     */
    fun checkStatus(from: String) {
        val status = GlFunctions.checkFramebufferStatus(GlFunctions.framebuffer())

        if (status != GlFunctions.framebufferComplete()) {
            val error = when (status) {
                GlFunctions.framebufferUnsupported() -> "OpenGL framebuffer: unsupported"
                GlFunctions.framebufferIncompleteAttachment() -> "OpenGL framebuffer: incomplete attachment\n"
                GlFunctions.framebufferIncompleteMissingAttachment() -> "OpenGL framebuffer: incomplete missing attachment\n"
                GlFunctions.framebufferIncompleteDimensions() -> "OpenGL framebuffer: incomplete dimensions\n"
                else -> "OpenGL framebuffer: unknown error id:0x$status\n"
            }

            Log2.error("ERROR: $error, $from")
        }
    }

    /**
     * Clears only the color buffer of the bound framebuffer; the stencil renderbuffer is not
     * cleared here.
     */
    fun clear() {
        if (!dirty) return

        GlFunctions.clear(GlFunctions.colorBufferBit())
    }

    /**
     * index must be 0..3. A zero width or height logs and returns without touching the slot. The
     * new texture is made at the current size, so the size check in attachTexture() passes, and it
     * is attached to the framebuffer bound at the time of the call.
     */
    fun createColorAttachment(index: Int, internalFormat: Int, format: Int, type: Int) {
        if (width == 0 || height == 0) {
            Log2.error("ERROR: Wrong attachment size = ${width}x$height")
            return
        }

        // Disposes the texture this framebuffer created for the slot; one supplied from outside
        // through attachTexture() is left to its owner.
        ownedTextures[index]?.dispose()

        val texture = MpTexture("created color attachment",
            renderer.textureManager, width, height, internalFormat, format, type)

        ownedTextures[index] = texture

        attachTexture(index, texture, true)
    }

    /**
     * Attaches to whatever framebuffer is bound, so call it while this one is bound. Any old
     * renderbuffer is deleted first and a new 8-bit stencil one is made at the current size, left
     * bound to GL_RENDERBUFFER.
     */
    fun createRenderbuffer() {
        if (renderbufferIds[0] != 0) {
            GlFunctions.deleteRenderbuffers(1, renderbufferIds)
        }

        GlFunctions.genRenderbuffers(1, renderbufferIds)
        GlFunctions.bindRenderbuffer(GlFunctions.renderbuffer(), renderbufferIds[0])
        GlFunctions.renderbufferStorage(
            GlFunctions.renderbuffer(),
            GlFunctions.stencilIndex8(),
            width,
            height
        )

        GlFunctions.framebufferRenderbuffer(
            GlFunctions.framebuffer(),
            GlFunctions.stencilAttachment(),
            GlFunctions.renderbuffer(),
            renderbufferIds[0]
        )
    }

    /**
     * Disposes only owned textures and deletes the GL objects, then zeroes the ids so a later
     * createRenderbuffer() does not delete again. It does not restore the previous binding.
     */
    fun release() {
        if (renderbufferIds[0] != 0) {
            GlFunctions.deleteRenderbuffers(1, renderbufferIds)
        }

        for (texture in ownedTextures) {
            texture?.dispose()
        }

        GlFunctions.deleteFramebuffers(1, framebufferIds)

        framebufferIds[0] = 0
        renderbufferIds[0] = 0
    }

    /**
     * The new size is stored before any check, so an early return still changes it. Sizes above
     * the limit are clamped on each side: with maxTextureSize 4096, resize(5000, 3000) gives 4096
     * × 3000. A zero size is logged but still applied. Only owned textures are resized; a texture
     * from outside keeps its old size and fails the check in any later attachTexture().
     */
    fun resize(width: Int, height: Int) {
        if (width == this.width && height == this.height) return

        this.width = width
        this.height = height

        if (width == 0 || height == 0) {
            Log2.error("ERROR: Wrong framebuffer size " + width + "x" + height)
        }

        if (max(this.width, this.height) > renderer.maxTextureSize) {
            Log2.error(
                "ERROR: FrameBuffer::resize() size is greater than maximum size ("
                        + this.width + "x" + this.height + ") maximum:%i"
            )

            this.width = min(
                this.width, renderer.maxTextureSize
            )

            this.height = min(
                this.height, renderer.maxTextureSize
            )
        }

        GlFunctions.checkGlError("FrameBuffer.resize 1")

        // A local that shadows the field; it counts the filled slots, and with none the method
        // returns after storing the size.
        var attachmentCount = 0
        for (i in 0 until this.attachmentCount) {
            if (colorAttachments[i] != null) ++attachmentCount
        }

        if (attachmentCount == 0) return

        bindWithoutAttachments()

        for (i in 0 until this.attachmentCount) {
            // Uses this.width and this.height, not the parameters, so the clamped size reaches
            // the textures.
            ownedTextures[i]?.resize(this.width, this.height)
        }

        // Rebuilds the stencil renderbuffer at the new size only if one already existed, while
        // this object is bound.
        if (renderbufferIds[0] != 0) {
            createRenderbuffer()
        }

        checkStatus("FrameBuffer.resize 2")

        // Restores the binding and viewport saved by the bindWithoutAttachments() call above.
        unbind()

        GlFunctions.checkGlError("FrameBuffer.resize 3")
    }

    /**
     * The texture must match the current size exactly; otherwise the slot is left unchanged. With
     * attach false the texture is only recorded and is attached by the next bind(true). With
     * attach true it goes on the framebuffer bound now.
     */
    fun attachTexture(index: Int, texture: MpTexture, attach: Boolean) {
        if (texture.width != width || texture.height != height) {
            Log2.error("ERROR: Wrong texture size = ${texture.width}x${texture.height}. Requires ${width}x$height")
            return
        }

        colorAttachments[index] = texture

        if (attach) {
            val target = GlFunctions.texture2D()

            texture.checkGlTexture()

            GlFunctions.framebufferTexture2D(
                GlFunctions.framebuffer(),
                GlFunctions.colorAttachment0() + index,
                target, texture.glTexture, 0
            )
        }
    }

    /**
     * Swaps both arrays so ownership follows the texture. No GL call is made, so the new order
     * takes effect only at the next bind(true).
     */
    fun swapAttachments(i: Int, j: Int) {
        val texture = colorAttachments[j]
        colorAttachments[j] = colorAttachments[i]
        colorAttachments[i] = texture

        val ownedTexture = ownedTextures[j]
        ownedTextures[j] = ownedTextures[i]
        ownedTextures[i] = ownedTexture
    }

    /**
     * Always rebinds the saved framebuffer, but restores the viewport only after a bind or the
     * constructor, so a second unbind() leaves the viewport alone.
     */
    fun unbind() {
        if (dirty) {
            GlFunctions.setViewport(
                viewportRect[0], viewportRect[1], viewportRect[2], viewportRect[3]
            )
        }

        GlFunctions.bindFramebuffer(GlFunctions.framebuffer(), savedFramebuffer[0])

        dirty = false
    }

    /**
     * Returns null for an empty slot; an index outside 0..3 throws.
     */
    fun getAttachment(index: Int) = colorAttachments[index]
}
