/*
 * Wraps a GL texture: it holds pixel bytes, format and size, creates the GL texture from them, and
 * sets its filtering and wrapping from flag bits. Pixels arrive in one of two ways. Both
 * constructors call uploadPixels at once. The source setter instead scales the bitmap down to the
 * renderer's maximum, picks a format, registers with the manager and dispatches events.
 * createGlTexture2 copies format into internalFormat and replaces format with the matching base
 * format used for uploads. An estimate of GPU memory is added to manager.reloadCount on creation
 * and resize and taken out on deletion. dispose releases the source on the main thread and
 * unregisters from the manager.
 */
package rs.lib.mp.pixi

import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.diagnostics.CrashReporter
import app.gl.GlFunctions
import bitmap.AbstractBitmapData
import math.MathUtils
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import kotlin.math.max
import kotlin.math.min

open class MpTexture(
    textureManager: MpTextureManager,
    val flags: Int,
) {
    companion object

    val manager: MpTextureManager = textureManager

    val events = Signal<Event>()

    /**
     * Every path shown sets this to texture2D; resize does nothing on any other target.
     */
    private var target: Int = GlFunctions.texture2D()

    var name: String? = null

    /**
     * Passed to texImage2D and texSubImage2D after the format. The sized-format constructor
     * switches it to unpackAlignment1 for types 1 and 2.
     */
    private var alignment = GlFunctions.unpackAlignment4()

    /**
     * -1 means no GL texture exists. hasGlTexture tests for a value of at least 0, and
     * createGlTexture2 and resize branch on that.
     */
    var glTexture = -1

    var width: Int = -1
        private set
    var height: Int = -1
        private set

    /**
     * Allows the GPU texture to be taller than the actual pixel data
     */
    var extraHeight = -1
        protected set

    /**
     * Rows of pixel data from the source bitmap. It stays -1 when pixels come from a constructor,
     * and createGlTexture2 then uploads no sub-image.
     */
    private var sourceHeight = -1

    private var components: Int = 0
    /**
     * Holds the requested, possibly sized, format until createGlTexture2 moves it into
     * internalFormat and replaces it with the base format.
     */
    private var format = 0
    private var internalFormat = 0
    var pixelData: ByteArray? = null
        private set

    var opacity = 1f
    var samplingMode = -1
    var maxSize = 1

    private var registered = false

    private var filtersDirty = false

    // Estimate of GPU memory usage of the texture
    private var gpuMemory = 0

    /**
     * Set only by the source setter; the constructors leave it false.
     */
    protected var hasData = false
        private set

    var source: AbstractBitmapData? = null
        set(value) {
            field = value
            // Assigning null only clears the field; size, format and pixelData keep their values.
            if (value == null) return
            // Larger bitmaps are scaled down with their aspect ratio kept. For example, with a
            // maximum of 4096, an 8192x2048 bitmap gives scale 0.5 and becomes 4096x1024. The min
            // calls keep float rounding from passing the maximum.
            val maxSize = max(value.height, value.width)
            // check max texture size
            if (maxSize > manager.renderer.maxTextureSize) {
                val scale = manager.renderer.maxTextureSize / maxSize.toFloat()
                value.resize(
                    min((value.width * scale).toInt(), manager.renderer.maxTextureSize),
                    min((value.height * scale).toInt(), manager.renderer.maxTextureSize),
                    1
                )
            }
            sourceLoaded = true
            width = value.width
            sourceHeight = value.height
            height = value.height
            // Only 4 and 1 components are handled here; any other count keeps the previous format
            // and components.
            when (value.components) {
                4 -> {
                    format = GlFunctions.rgbaBase()
                    components = 4
                }
                1 -> {
                    format = GlFunctions.lumAuto()
                    components = 1
                }
            }
            pixelData = value.pixelData
            hasData = true
            // createGlTexture2 allocates max(height, extraHeight) rows and fills sourceHeight of
            // them. A smaller extraHeight is therefore raised to the source height and reported as
            // a non-fatal error.
            if (extraHeight != -1 && extraHeight < sourceHeight) {
                extraHeight = sourceHeight
                CrashReporter.setIntKey("height", height)
                CrashReporter.setIntKey("extraHeight", extraHeight)
                CrashReporter.recordException(IllegalStateException("extraHeight < height"))
            }

            // The registered flag limits registerTexture to one call, whether it comes from here
            // or from createGlTexture2.
            if (!registered) {
                manager.registerTexture(this)
                registered = true
            }
            // Listeners are notified only after size, format and pixels are in place.
            events.dispatch(null)
        }

    var scaleMode = 0
    var renderContext: PixiTextureTask.Factory? = null

    var smoothing = false

    var sourceLoaded = false
        protected set

    constructor(
        name: String,
        manager: MpTextureManager,
        width: Int,
        height: Int,
        components: Int,
        flags: Int,
        type: Int,
    ) : this(manager, flags) {
        this.name = name
        target = GlFunctions.texture2D()
        this.width = width
        this.height = height
        // components must be 1 to 4, otherwise the constructor throws before any GL call. For
        // example, components 4 with type 2 gives rgba16, and with type 0 gives rgbaBase.
        this.components = components

        // type 1 and 2 select the sized formats
        if (components == 1) {
            if (type == 1) {
                format = GlFunctions.lum8()
            } else if (type == 2) {
                format = GlFunctions.lum16()
            } else {
                format = GlFunctions.lum()
            }
        } else if (components == 2) {
            if (type == 1) {
                format = GlFunctions.lumAlpha8()
            } else if (type == 2) {
                format = GlFunctions.lumAlpha16()
            } else {
                format = GlFunctions.lumAlpha()
            }
        } else if (components == 3) {
            if (type == 1) {
                format = GlFunctions.rgb8()
            } else if (type == 2) {
                format = GlFunctions.rgb16()
            } else {
                format = GlFunctions.rgbBase()
            }
        } else if (components == 4) {
            if (type == 1) {
                format = GlFunctions.rgba8()
            } else if (type == 2) {
                format = GlFunctions.rgba16()
            } else {
                format = GlFunctions.rgbaBase()
            }
        } else {
            throw IllegalArgumentException("Wrong components number = $components")
        }
        if (type == 1 || type == 2) {
            alignment = GlFunctions.unpackAlignment1()
        } else {
            alignment = GlFunctions.unpackAlignment4()
        }

        // pixelData is still null here, so the GL storage is allocated with no pixels.
        uploadPixels()
    }

    constructor(
        manager: MpTextureManager,
        width: Int,
        height: Int,
        components: Int,
        mpData: ByteArray,
        flags: Int,
    ) : this(manager, flags) {
        target = GlFunctions.texture2D()
        this.width = width
        this.height = height
        this.components = components
        alignment = GlFunctions.unpackAlignment4()

        // This constructor always uses unsized formats and unpackAlignment4, and the bytes are
        // uploaded immediately by uploadPixels.
        this.pixelData = mpData

        format = when (components) {
            1 -> GlFunctions.lum()
            2 -> GlFunctions.lumAlpha()
            3 -> GlFunctions.rgbBase()
            4 -> GlFunctions.rgbaBase()
            else -> throw IllegalArgumentException("Wrong components number = $components")
        }
        uploadPixels()
    }

    /**
     * Maps luminance, luminance-alpha and sized rgb/rgba formats to their base format; for
     * example, rgba16 becomes rgbaBase. Any other value, such as rgbaBase or lumAuto, comes back
     * unchanged.
     */
    private fun convertInternalFormat(internalFormat: Int): Int {
        var format = internalFormat
        if (format == GlFunctions.lumAlpha()) {
            format = GlFunctions.lumAlphaBase()
        } else if (format == GlFunctions.lumAlpha8()) {
            format = GlFunctions.lumAlphaBase()
        } else if (format == GlFunctions.lumAlpha16()) {
            format = GlFunctions.lumAlphaBase()
        } else if (format == GlFunctions.lum()) {
            format = GlFunctions.lumBase()
        } else if (format == GlFunctions.lum8()) {
            format = GlFunctions.lumBase()
        } else if (format == GlFunctions.lum16()) {
            format = GlFunctions.lumBase()
        } else if (format == GlFunctions.rgb8()) {
            format = GlFunctions.rgbBase()
        } else if (format == GlFunctions.rgb16()) {
            format = GlFunctions.rgbBase()
        } else if (format == GlFunctions.rgba8()) {
            format = GlFunctions.rgbaBase()
        } else if (format == GlFunctions.rgba16()) {
            format = GlFunctions.rgbaBase()
        }
        return format
    }

    fun deleteGlTexture() {
        // Subtracting gpuMemory undoes what createGlTexture2 or resize added to
        // manager.reloadCount.
        val textures = intArrayOf(glTexture)
        GlFunctions.deleteTextures(1, textures)
        glTexture = -1
        manager.reloadCount -= gpuMemory
        gpuMemory = 0
        if (Flags.enabled) {
            Log2.info("Unregister texture, ${width}x${height}, gpumem=0, name=$textures, renderer.name=${manager.renderer.name}")
        }
    }

    fun releaseSourceAsync() {
        // pixelData is dropped at once. source is cleared later on the main thread, and its setter
        // does nothing more for null.
        pixelData = null
        App.mainThread.post {
            source = null
        }
    }

    fun resize(width: Int, height: Int) {
        // Without GL storage, the new size is only recorded and uploadPixels creates the texture
        // from the current pixelData.
        if (hasGlTexture()) {
            if (this.width != width || this.height != height) {
                // only 2D textures are resized
                if (target != GlFunctions.texture2D()) {
                    return
                }
                // The old estimate is taken out before the size changes and the new one added
                // after reallocation, so reloadCount follows the new size.
                manager.let {
                    it.reloadCount -= gpuMemory
                    gpuMemory = 0
                }
                this.width = width
                this.height = height
                // Each side is clamped on its own. For example, with a maximum of 4096,
                // resize(5000, 100) gives 4096x100.
                if (max(width, height) > manager.renderer.maxTextureSize) {
                    Log2.warn("Texture.resize() texture $name size greater than maximum size (${width}x${height})")
                    this.width = min(this.width, manager.renderer.maxTextureSize);
                    this.height = min(this.height, manager.renderer.maxTextureSize);
                }
                GlFunctions.bindTexture(target, glTexture)
                // Storage is reallocated with no pixels, so earlier contents are lost, and
                // extraHeight is not applied here.
                GlFunctions.texImage2D(
                    target,
                    0,
                    internalFormat,
                    this.width,
                    this.height,
                    0,
                    format,
                    alignment,
                    null
                )
                if (DebugFlags.enabled) {
                    GlFunctions.checkGlError("Texture.resize()")
                }
                gpuMemory = computeMemorySize()
                manager.let {
                    it.reloadCount += gpuMemory
                }
            }

        } else {
            this.width = width
            this.height = height
            uploadPixels()
        }
    }

    /**
     * Sets parameters on the currently bound texture, so it must run after a bind, as in
     * createGlTexture2.
     */
    protected fun applyFilters2() {
        // flag 8 enables mipmapping
        if (flags and 8 != 0) {
            if (flags and 2 != 0) {
                GlFunctions.texParameteri(
                    target,
                    GlFunctions.minFilter(),
                    GlFunctions.filterLinearMipmap()
                )
                GlFunctions.texParameteri(
                    target,
                    GlFunctions.magFilter(),
                    GlFunctions.filterLinear()
                );
            } else if (flags and 1 != 0) {
                GlFunctions.texParameteri(
                    target,
                    GlFunctions.minFilter(),
                    GlFunctions.filterNearestMipmap()
                )
                GlFunctions.texParameteri(
                    target,
                    GlFunctions.magFilter(),
                    GlFunctions.filterLinearMipmapNearest()
                );
            } else {
                GlFunctions.texParameteri(
                    target,
                    GlFunctions.minFilter(),
                    GlFunctions.filterLinear()
                )
                GlFunctions.texParameteri(
                    target,
                    GlFunctions.magFilter(),
                    GlFunctions.filterNearest()
                );
            }
            // This sets global blend state, not a texture parameter, so it also affects later
            // drawing.
            GlFunctions.blendFunc(
                GlFunctions.one(),
                GlFunctions.oneMinusSrcAlpha()
            )
            // Building the mipmaps here clears filtersDirty. If markFiltersDirty is called again,
            // addRenderCount rebuilds them.
            GlFunctions.generateMipmap(target)
            filtersDirty = false;
            if (flags and 0x10 != 0 && manager.renderer.maxAnisotropy > 0) {
                GlFunctions.texParameterf(
                    target, GlFunctions.maxAnisotropy(),
                    manager.renderer.maxAnisotropy.toFloat()
                );
            }
        } else {
            if (flags and 1 != 0) {
                GlFunctions.texParameteri(
                    target,
                    GlFunctions.minFilter(),
                    GlFunctions.filterNearest()
                )
                GlFunctions.texParameteri(
                    target,
                    GlFunctions.magFilter(),
                    GlFunctions.filterNearest()
                );
            } else {
                GlFunctions.texParameteri(
                    target,
                    GlFunctions.minFilter(),
                    GlFunctions.filterLinear()
                )
                GlFunctions.texParameteri(
                    target,
                    GlFunctions.magFilter(),
                    GlFunctions.filterLinear()
                );
            }
        }
        // 0x20 decides wrapping whether or not mipmaps are on.
        if (flags and 0x20 != 0) {
            GlFunctions.texParameteri(
                target,
                GlFunctions.wrapS(),
                GlFunctions.clampToEdge()
            )
            GlFunctions.texParameteri(
                target,
                GlFunctions.wrapT(),
                GlFunctions.clampToEdge()
            );
        } else {
            GlFunctions.texParameteri(
                target,
                GlFunctions.wrapS(),
                GlFunctions.repeat()
            )
            GlFunctions.texParameteri(
                target,
                GlFunctions.wrapT(),
                GlFunctions.repeat()
            );
        }
        if (DebugFlags.enabled) {
            GlFunctions.checkGlError("applyFilters() \"$name\" ${width}x${height}")
        }
    }

    fun addRenderCount(count: Int) {
        // Besides adding count to GlFunctions.textureMemory, this binds the texture. For mipmapped
        // textures, it also rebuilds the mipmaps once after markFiltersDirty.
        GlFunctions.textureMemory += count
        GlFunctions.bindTexture(target, glTexture)
        if (filtersDirty and (flags and 8 != 0)) {
            GlFunctions.generateMipmap(target)
            filtersDirty = false;
        }
    }

    fun checkGlTexture() {
        if (!GlFunctions.isTexture(glTexture)) {
            Log2.warn("Texture.check() glIsTexture() failed ($name)")
        }
    }

    // returns approximate gpu memory size in bytes
    fun computeMemorySize(): Int {
        // The per-pixel factor is the component count, doubled for the four 8 formats, quadrupled
        // for the four 16 formats, and fixed at 2 for alpha8. Before createGlTexture2 sets
        // internalFormat, no multiplier applies. Example: rgba8 at 256x256 gives 256*256*8 =
        // 524288.
        var components = components
        if ((internalFormat == GlFunctions.lum8()) or
            (internalFormat == GlFunctions.lumAlpha8()) or
            (internalFormat == GlFunctions.rgb8()) or
            (internalFormat == GlFunctions.rgba8())
        ) {
            components *= 2
        } else if ((internalFormat == GlFunctions.lum16()) or
            (internalFormat == GlFunctions.lumAlpha16()) or
            (internalFormat == GlFunctions.rgb16()) or
            (internalFormat == GlFunctions.rgba16())
        ) {
            components *= 4
        } else if (internalFormat == GlFunctions.alpha8()) {
            components = 2
        }
        var w = width
        var h = height
        var size = w * h * components
        // With mipmaps, both sides are halved until neither exceeds 1, and integer halving can
        // drop a side to 0. For example, 4x1 adds 2x0 = 0 and stops, while 4x4 adds 2x2 and 1x1.
        if (flags and 8 != 0) {
            while ((w > 1) or (h > 1)) {
                w /= 2
                h /= 2
                size += w * h * components
            }
        }
        return size
    }

    protected fun createGlTexture2(mirrorMpData: ByteArray?): Boolean {
        // Always returns true; an existing GL texture is left unchanged.
        if (hasGlTexture()) return true
        if (DebugFlags.enabled) {
            manager.renderer.mark("createGlTexture()")
            GlFunctions.checkGlError("createGlTexture() \"$name\" ${width}x${height}")
        }
        // no power-of-two warning when flag 2 is set without any of the flags 0x2d
        if (!(flags and 2 != 0 && flags and 0x2d == 0)) {
            if (!MathUtils.isPowerOfTwo(width.toUInt()) || !MathUtils.isPowerOfTwo(height.toUInt())) {
                Log2.info("MpTexture.createGlTexture() texture \"$name\" size is non power of two (${width}x${height})")
            }
        }
        if (max(width, height) > manager.renderer.maxTextureSize) {
            Log2.warn("MpTexture.createGlTexture() texture $name is larger than maximum (${width}x${height})")
        }
        // After this point, format holds the base format and internalFormat the requested one.
        internalFormat = format;
        format = convertInternalFormat(internalFormat);
        val textures = intArrayOf(0)
        GlFunctions.genTextures(1, textures)
        glTexture = textures[0]
        GlFunctions.bindTexture(target, glTexture)
        // With unpack alignment 1, rows are read with no padding between them.
        GlFunctions.pixelStorei(
            GlFunctions.unpackAlignmentParam(),
            1
        )
        if (extraHeight == -1) {
            GlFunctions.texImage2D(
                target,
                0,
                internalFormat,
                width,
                height,
                0,
                format,
                alignment,
                mirrorMpData
            )
            if (DebugFlags.enabled) {
                GlFunctions.checkGlError("createGlTexture() \"$name\" ${width}x${height}")
            }
        } else {
            // allocate the full height, then upload the source pixels into its top part
            height = max(height, extraHeight)
            // Example: a 512x300 source with extraHeight 512 gets 512 rows of storage, with rows 0
            // to 299 filled from mirrorMpData.
            extraHeight = max(extraHeight, sourceHeight)

            GlFunctions.texImage2D(
                target,
                0,
                internalFormat,
                width,
                height,
                0,
                format,
                alignment,
                null
            )
            // Constructor textures have sourceHeight -1, so their storage stays empty here.
            if (sourceHeight != -1) {
                GlFunctions.texSubImage2D(
                    target,
                    0,
                    0,
                    0,
                    width,
                    sourceHeight,
                    format,
                    alignment,
                    mirrorMpData
                )
            }
            if (DebugFlags.enabled) {
                GlFunctions.checkGlError("createGlTexture() \"$name\" ${width}x${height}")
            }
        }
        applyFilters2()
        if (!registered) {
            manager.registerTexture(this)
            registered = true
        }
        // gpuMemory starts at 0 on a new texture or after deleteGlTexture, so reloadCount grows by
        // this texture's estimate.
        gpuMemory += computeMemorySize()
        manager?.also {
            it.reloadCount += gpuMemory
        }
        return true
    }

    open fun dispose() {
        // Repeated calls do nothing. The source is released asynchronously, onDispose runs before
        // renderContext is cleared, and the manager drops the texture last.
        if (disposed) return
        if (sourceLoaded) {
            releaseSourceAsync()
        }
        onDispose()
        renderContext = null
        disposed = true
        manager.unregisterTexture(this)
    }

    /**
     * Takes effect at the next addRenderCount, and only for a mipmapped texture.
     */
    fun markFiltersDirty() {
        filtersDirty = true
    }

    var disposed = false
        private set

    /**
     * Subclasses may override this. The default passes pixelData, which can be null, in which case
     * the storage is allocated empty.
     */
    open fun uploadPixels(): Boolean {
        return createGlTexture2(pixelData);
    }

    protected open fun onDispose() {
    }

    /** The pixels carry an alpha channel (luminance-alpha or RGBA). */
    val hasAlpha: Boolean
        get() = components == 2 || components == 4

    /** The pixels of a one-channel texture (a mask), read as alpha; null for other textures. */
    val alphaData: ByteArray?
        get() = if (components == 1) pixelData else null

    fun hasGlTexture(): Boolean {
        return glTexture >= 0
    }

    /** The screen density the texture's art was made for (a ScreenDensity id); -1 when not known. */
    var dpiId = -1

    fun getDensityId(): Int = dpiId
}
