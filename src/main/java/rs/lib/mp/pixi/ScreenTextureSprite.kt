/*
 * Renders snapshotChild into an off-screen texture, sized to the renderer scaled by getScale,
 * through a FrameBuffer; nameSprite draws that texture. Joining the stage queues creation of the
 * texture and framebuffer and subscribes to renderer resizes, which resize both. render binds the
 * framebuffer, attaches the texture, clears it to clearColor, and draws the snapshot child between
 * freeze and unfreeze. Leaving the stage unsubscribes and, if disposeWithStage is set, detaches
 * the snapshot child and disposes the sprite.
 */
package rs.lib.mp.pixi

import app.common.DebugFlags
import app.common.Log2
import app.gl.FrameBuffer
import app.gl.GlFunctions

/**
 * The sprite is disposed together with the stage.
 */
fun ScreenTextureSprite.setDisposeWithStage(value: Boolean) {
    disposeWithStage = value
}

class ScreenTextureSprite : DisplayContainer(), PixiRenderable {
    lateinit var renderTexture: MpTexture
    private var screenBatch: FrameBuffer? = null
    var snapshotChild: DisplayObject? = null
    var disposeWithStage = false
    private var rendering = false

    val nameSprite: TextureSprite

    init {
        nameSprite = TextureSprite(null)
        nameSprite.name = "texture-sprite"
    }

    private var clearColor: Long = 0

    private fun updateRenderTexture() {
        val renderer = requireStage().renderer
        val manager = renderer.textureManager
        // Sizes are truncated: a 1080-pixel renderer at scale 0.5 gives 540.
        val width = (renderer.width * getScale()).toInt()
        val height = (renderer.height * getScale()).toInt()
        // The texture and its drawer are created once; later calls only resize them.
        if (!::renderTexture.isInitialized) {
            val t = MpTexture("screen texture", manager, width, height, 4, 28, 0)
            renderTexture = t
            val drawer = RenderTextureDrawer(renderTexture)
            nameSprite.setTexture(drawer)
        }
        renderTexture.resize(width, height)
        if (screenBatch == null) {
            val batch = FrameBuffer(renderer, width, height)
            batch.createRenderbuffer()
            // Unbinds right after creating the renderbuffer so that creation leaves this
            // framebuffer unbound.
            batch.unbind()
            screenBatch = batch
        } else {
            screenBatch!!.resize(width, height)
        }
    }

    override fun render(renderer: MpPixiRenderer) {
        // Without a snapshot child nothing is drawn and the texture keeps its previous contents.
        val snapshotChild = this.snapshotChild ?: return
        // Throws if called before the queued updateRenderTexture has created the framebuffer.
        val batch = checkNotNull(screenBatch)
        batch.bindWithoutAttachments()
        batch.attachTexture(0, renderTexture, true)
        if (DebugFlags.isDebug) {
            batch.checkStatus("ScreenTextureObject.render()")
        }
        val color = clearColor
        val gl = GlFunctions
        // clearColor is packed as ARGB: 0xFF336699 clears to r=0.2, g=0.4, b=0.6, a=1.
        gl.clearColor(
            ((color shr 16) and 0xffL) / 255f,
            ((color shr 8) and 0xffL) / 255f,
            (color and 0xffL) / 255f,
            ((color shr 24) and 0xffL) / 255f
        )
        gl.clear(gl.colorBufferBit())
        rendering = true
        renderer.freeze()
        renderer.renderObject(snapshotChild)
        renderer.unfreeze()
        rendering = false
        batch.unbind()
    }

    public override fun addChild(child: DisplayObject) {
        // Each new child is inserted at nameSprite's current index, so it goes in front of that
        // position rather than at the end.
        super.addChildAt(child, children.indexOf(nameSprite))
    }

    override fun doDispose() {
        if (::renderTexture.isInitialized) {
            renderTexture.dispose()
        }
        screenBatch?.release()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        var renderer = requireStage().renderer
        // Deferred to the renderer's pending queue; isOnStage is checked again because the sprite
        // may have left the stage before the task runs.
        renderer.enqueuePending { if (isOnStage) updateRenderTexture() }
        renderer.onResize.add(::onRendererResize)
    }

    override fun doStageRemoved() {
        var renderer = requireStage().renderer
        renderer.onResize.remove(::onRendererResize)
        // The isDisposed check stops a second dispose when the sprite is removed from the stage
        // again.
        if (disposeWithStage && !isDisposed) {
            if (snapshotChild != null) {
                removeSnapshotChild()
            }
            dispose()
        }
        super.doStageRemoved()
    }

    fun onRendererResize(value: Any?) {
        Log2.info("onRendererResize()")
        updateRenderTexture()
    }

    /**
     * Removes the child only if this is its direct parent, but always clears the reference.
     */
    fun removeSnapshotChild() {
        snapshotChild?.let {
            if (it.parent == this) {
                super.removeChild(it)
            }
            this.snapshotChild = null
        }
    }
}
