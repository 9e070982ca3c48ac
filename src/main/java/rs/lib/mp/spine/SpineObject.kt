/*
 * Wraps a natively loaded Spine skeleton as a GL renderable. The constructor asks the native spine
 * API to load it, keeps the returned integer handle, and wraps the three pointers it writes back
 * as skeleton, animation state and state data objects. Most methods forward either to those
 * wrappers or to the native API by handle. Each transform update advances the native animation
 * while isPlaying is set. doRender binds the shader acquired in doInit and draws with the
 * texture's GL id, and doDispose frees the native side.
 */
package rs.lib.mp.spine

import app.common.AndroidNativeHolder
import app.common.Log2
import rs.lib.mp.pixi.GlRenderable
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.MpTexture
import rs.lib.mp.pixi.Rect2
import rs.lib.mp.pixi.RenderTextureDrawer

class SpineObject(renderer: MpPixiRenderer, var path: String, var skeletonPaths: List<String>, bytes: ByteArray?, atlasPairs: List<ByteArray>?): GlRenderable() {

    var skeleton: SpineSkeleton
    var state: SpineAnimationState
    var stateData: SpineAnimationData
    var texture: MpTexture? = null

    /**
     * True only when none of the three wrappers reports isNull; a pointer slot the native load
     * leaves unwritten stays at its starting 0.
     */
    val isLoaded: Boolean
    get() {
        return !skeleton.isNull && !state.isNull && !stateData.isNull
    }

    var isPlaying = false

    /** isPlaying under the name the landscapes' load callbacks set. */
    var playing: Boolean
        get() = isPlaying
        @JvmName("setPlayingValue") set(value) {
            isPlaying = value
        }

    /** The mix between any two animations without their own; setDefaultMix as a property. */
    var defaultMix = 0f
        /**
         * The setter stores the value and pushes it to the native state data, but calling
         * setDefaultMix directly leaves this field unchanged.
         */
        @JvmName("setDefaultMixValue") set(value) {
            field = value
            setDefaultMix(value)
        }

    private val nativeBridge = AndroidNativeHolder.getAndroidNative()
    var handle: Int

    init {
        isUpdateEnabled = true
        // Filled by the native side with the skeleton, state and state data pointers
        val pointers = longArrayOf(0, 0, 0)
        this.renderer = renderer
        // The pointers array is read only after this call returns, so the wrappers below see
        // whatever the native load wrote into it.
        handle = AndroidNativeHolder.getAndroidNative().spineApi.loadSkeleton(renderer, path, skeletonPaths.toTypedArray(), bytes, atlasPairs?.toTypedArray(), pointers)
        skeleton = SpineSkeleton(pointers[0])
        state = SpineAnimationState(pointers[1])
        stateData = SpineAnimationData(pointers[2])
    }

    fun attachSkeletonToSlot(slot: String, bone: String, x: Float, y: Float, scaleX: Float, scaleY: Float, obj: SpineObject ) {
        // obj must already have a texture or this throws; its handle and GL texture id go to the
        // native side with the slot, bone, offset and scale.
        val from = obj.texture!!
        AndroidNativeHolder.getAndroidNative().spineApi.attachSkeletonToSlot(handle, slot, bone, x, y, scaleX, scaleY, obj.handle, from.glTexture)
    }

    /**
     * The texture is disposed and the object leaves SpineLoadTask before the native skeleton is
     * freed, and afterwards handle is -1 for any later call.
     */
    override fun doDispose() {
        Log2.info("doDispose $handle")
        texture?.dispose()
        SpineLoadTask.remove(this)
        AndroidNativeHolder.getAndroidNative().spineApi.freeSkeleton(handle)
        handle = -1
        super.doDispose()
    }

    override fun doInit() {
        shader = renderer.shaderManager.acquire(renderer, "shaders/spine.glsl")
    }

    override fun doRender(transform: FloatArray) {

        val texture = texture
        // A missing texture or a GL id of -1 means nothing is drawable yet, so the frame is
        // skipped without binding the shader.
        if (texture == null || texture.glTexture == -1) return

        val h = requireShader()
        h.bind()
        h.setMatrix3("uMVMatrix", transform, 1)
        AndroidNativeHolder.getAndroidNative().spineApi.renderSkeleton(handle, texture.glTexture)
    }

    override fun doUpdateTransform() {
        super.doUpdateTransform()
        // The timer delay is scaled by 0.001 before the native update, so a delay of 16 advances
        // the animation by 0.016.
        if (isPlaying) update(renderer.timer.delayTime * 0.001f)
    }

    fun getBounds(index: Int): Rect2 {
        val r = floatArrayOf(0f,0f,0f,0f)
        // The native side fills the four floats, which become the Rect2 arguments in the same
        // order.
        nativeBridge.spineApi.getBounds(handle, index, r)
        return Rect2(r[0], r[1], r[2], r[3])
    }

    fun getSubTextureForSlot(slot: String): RenderTextureDrawer? {
        val rect = floatArrayOf(0f,0f,0f,0f)
        val res = nativeBridge.spineApi.getSlotAtlasRegion(handle, slot, rect)
        // Returns null both when the native lookup reports 0 and when no texture is set yet;
        // otherwise the rect is the slot's region within that texture.
        if (res == 0) return null
        return RenderTextureDrawer( texture ?: return null, Rect2( rect[0], rect[1], rect[2], rect[3]))
    }

    fun logInfo() {
        Log2.info("=== SpineObject info ===")
        Log2.info("   path: $path")
        Log2.info("   handle: $handle")
        Log2.info("    skeleton ptr: 0x${skeleton.cptr.toString(16)}")
        Log2.info("       state ptr: 0x${state.cptr.toString(16)}")
        Log2.info("   stateData ptr: 0x${stateData.cptr.toString(16)}")
        Log2.info("========================")
    }

    override fun setAlpha(value: Float) {
        // Alpha is clamped first (1.5 becomes 1, -0.2 becomes 0), then the color transform is
        // resent so the new alpha reaches the native side.
        super.setAlpha(value.coerceIn(0f, 1f))
        updateColorTransform()
    }

    override fun setColor(value: Int) {
        super.setColor(value)
    }

    fun setAnimation(trackIndex: Int,
                     name: String,
                     loop: Boolean,
                     queue: Boolean,
                     timeScale: Float = 1f,
                     alpha: Float = 1f): SpineTrackEntry {
        // queue appends after the track's current entry with no delay; otherwise the track's
        // animation is replaced at once. The update by 0 then applies the pose without advancing
        // time.
        val e = if(queue) state.addAnimation(trackIndex, name, loop, 0f) else state.setAnimation(trackIndex, name, loop)
        e.setTimeScale(timeScale)
        e.setAlpha(alpha)
        nativeBridge.spineApi.update(handle, 0f)
        return e
    }

    fun setAttachment(slot: String, attachment: String) {
        skeleton.setAttachment(slot, attachment)
    }

    fun setEmptyAnimation(trackIndex: Int, queue: Boolean, mixDuration: Float) {
        if(queue) state.addEmptyAnimation(trackIndex, mixDuration, 0f) else state.setEmptyAnimation(trackIndex, mixDuration)
        nativeBridge.spineApi.update(handle, 0f)
    }

    fun setMix(from: String, to: String, duration: Float) {
        stateData.setMix(from, to, duration)
    }

    /**
     * Reloads from path and skeletonPaths with no bytes or atlas data; texture, animations, mixes
     * and color settings are not carried over.
     */
    fun copy(): SpineObject {
        return SpineObject(renderer, path, skeletonPaths, null, null)
    }

    /**
     * ct needs at least eight entries: the first four go in one array, the next four in the other,
     * with no alpha factor, unlike updateColorTransform.
     */
    fun setSlotColorTransform(slot: String, ct: FloatArray) {
        nativeBridge.spineApi.setColorForSlot(
            handle, slot,
            floatArrayOf(ct[0], ct[1], ct[2], ct[3]),
            floatArrayOf(ct[4], ct[5], ct[6], ct[7])
        )
    }

    override fun updateColorTransform() {
        // Without a color transform nothing is sent. The fourth entry is multiplied by alpha, so
        // ct[3] = 1 with alpha 0.5 sends 0.5.
        val ct = colorTransform ?: return
        nativeBridge.spineApi.setColor(
            handle,
            floatArrayOf(ct[0], ct[1], ct[2], ct[3] * alpha),
            floatArrayOf(ct[4], ct[5], ct[6], ct[7])
        )
    }

    fun setDefaultMix(mix: Float) {
        stateData.setDefaultMix(mix)
    }

    fun setSkeleton(skeletonPath: String) {
        // The skin name is read before the swap and reapplied to the new skeleton; the defaultMix
        // field keeps its value but is not resent to the new state data.
        val skin = skeleton.getSkin()
        val ptrs = longArrayOf(0, 0, 0)
        AndroidNativeHolder.getAndroidNative().spineApi.setSkeleton(handle, skeletonPath, ptrs)
        skeleton = SpineSkeleton(ptrs[0])
        state = SpineAnimationState(ptrs[1])
        stateData = SpineAnimationData(ptrs[2])
        skeleton.setSkin(skin)
    }

    fun update( delta: Float ) {
        // delta is passed on unchanged; doUpdateTransform supplies the scaled timer delay.
        AndroidNativeHolder.getAndroidNative().spineApi.update(handle, delta)
    }
}
