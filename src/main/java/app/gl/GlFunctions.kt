/*
 * A singleton that forwards to the Android GLES20 and GLES30 bindings, a native helper for buffer
 * uploads, and EGL14 for the current context. It also returns GL enum values from small getter
 * functions, so callers write GlFunctions.x() instead of using the constants. Most methods are
 * one-line pass-throughs that fix the array offset at 0. A few add logic: error checks with
 * readable text, a blend mode switch, a blend and depth state toggle, and a one-argument
 * bindFramebuffer/restoreFramebuffer pair that enables and disables a capability. All calls act on
 * the GL context current on the calling thread.
 */
package app.gl

import android.annotation.SuppressLint
import android.opengl.EGL14
import android.opengl.GLES20.*
import android.opengl.GLES30
import android.opengl.GLU
import app.common.Log2
import java.nio.ByteBuffer
import rs.lib.android.RsAndroidNative
import android.opengl.GLES30.GL_RGB8
import android.opengl.GLES30.GL_RGBA8

/** Static class for OpenGL functions.  */
object GlFunctions {
    /**
     * Copied as compile-time constants so callers can use them where a constant expression is
     * required, such as when branches.
     */
    const val GL_BLEND = android.opengl.GLES20.GL_BLEND
    const val GL_DEPTH_TEST = android.opengl.GLES20.GL_DEPTH_TEST
    const val GL_CULL_FACE = android.opengl.GLES20.GL_CULL_FACE

    /**
     * These three call GLES20 by its full name because, inside this object, an unqualified
     * glEnable or glDisable resolves to these members instead of the star-imported statics. The
     * bare calls further down therefore route through here.
     */
    fun glIsEnabled(cap: Int): Boolean = android.opengl.GLES20.glIsEnabled(cap)

    fun glEnable(cap: Int) = android.opengl.GLES20.glEnable(cap)

    fun glDisable(cap: Int) = android.opengl.GLES20.glDisable(cap)


    /**
     * Returns the object itself, for callers that ask for an instance.
     */
    val instance: GlFunctions
        get() = this

    /**
     * The window's own framebuffer, and the size of its viewport as the renderer last set it.
     */
    val buffer = 0

    /**
     * Plain stored values; nothing in this object writes them, and setViewport() does not update
     * them.
     */
    var viewportWidth = 0

    var viewportHeight = 0

    /** Triangles, as the meshes are drawn. */
    val drawMode: Int
        get() = GL_TRIANGLES

    /**
     * One-argument form that binds a framebuffer to GL_FRAMEBUFFER. The two-argument
     * bindBuffer(target, buffer) below binds a buffer object instead.
     */
    fun bindBuffer(framebuffer: Int) = glBindFramebuffer(GL_FRAMEBUFFER, framebuffer)

    /**
     * Always uses origin 0, 0, so setViewport(800, 600) covers x 0..799 and y 0..599.
     */
    fun setViewport(width: Int, height: Int) = setViewport(0, 0, width, height)

    /**
     * Texture uploads counted by the renderer since start.
     */
    @JvmField
    var textureMemory = 0

    /**
     * lum(), lumAuto() and lumBase() return the same unsized GL_LUMINANCE, and lumAlpha() and
     * lumAlphaBase() both return GL_LUMINANCE_ALPHA.
     */
    fun lum(): Int {
        return GL_LUMINANCE
    }

    fun lumAuto(): Int {
        return GL_LUMINANCE
    }

    fun lumAlpha(): Int {
        return GL_LUMINANCE_ALPHA
    }

    fun lumAlphaBase(): Int {
        return GL_LUMINANCE_ALPHA
    }

    fun alpha8(): Int {
        return GL_ALPHA
    }

    /**
     * Sized formats imported from GLES30, unlike the unsized GL_ALPHA above.
     */
    fun rgb8(): Int {
        return GL_RGB8
    }

    fun rgba8(): Int {
        return GL_RGBA8
    }

    /**
     * The pixel type that textures upload with: rows of bytes.
     */
    fun unpackAlignment1(): Int {
        return GL_UNSIGNED_BYTE
    }

    /**
     * Returns the same value as unpackAlignment1(); the alignment itself is set through
     * pixelStorei() with unpackAlignmentParam().
     */
    fun unpackAlignment4(): Int {
        return GL_UNSIGNED_BYTE
    }

    fun noError(): Int {
        return GL_NO_ERROR
    }

    fun equal(): Int {
        return GL_EQUAL
    }

    fun replace(): Int {
        return GL_REPLACE
    }

    /**
     * The batch renderer's draw targets: the default one, the custom one that clips with the
     * scissor test and the mask one that draws through the stencil test.
     */
    fun getDefaultFramebuffer(): Int {
        return 0
    }

    /**
     * These return capability enums, not framebuffer names. They are meant for the one-argument
     * bindFramebuffer() and restoreFramebuffer(), and 0 from getDefaultFramebuffer() makes both do
     * nothing.
     */
    fun getCustomFramebuffer(): Int {
        return GL_SCISSOR_TEST
    }

    fun getMaskFramebuffer(): Int {
        return GL_STENCIL_TEST
    }

    /**
     * Enables the capability given, for example GL_STENCIL_TEST from getMaskFramebuffer(); no
     * framebuffer object is bound. The two-argument overload is the real GL bind that FrameBuffer
     * uses.
     */
    fun bindFramebuffer(target: Int) {
        if (target != 0) {
            glEnable(target)
        }
    }

    /**
     * Disables what bindFramebuffer(target) enabled; 0 is skipped the same way.
     */
    fun restoreFramebuffer(target: Int) {
        if (target != 0) {
            glDisable(target)
        }
    }

    fun setScissor(x: Int, y: Int, width: Int, height: Int) {
        glScissor(x, y, width, height)
    }

    @JvmStatic
    fun checkGlError(text: String) {
        val errorNum = glGetError()
        if (errorNum != GL_NO_ERROR) {
            Log2.error(text + ", " + "glError " + describeError(errorNum))
        }
    }

    /**
     * Builds the decimal code, then adds the GLU description in quotes when GLU returns non-empty
     * text; otherwise the result is the number alone.
     */
    fun describeError(errorNum: Int): String {
        var desrc = "" + errorNum
        val desc = GLU.gluErrorString(errorNum)
        if(desc != null && "" != desc) desrc += " \"$desc\""
        return desrc
    }

    fun getUniformLocation(program: Int, name: String): Int {
        return glGetUniformLocation(program, name)
    }

    fun bindAttribLocation(program: Int, location: Int, name: String) {
        glBindAttribLocation(program, location, name)
    }

    fun shaderSource(shader: Int, string: String) {
        glShaderSource(shader, string)
    }

    /**
     * The Kotlin array and the size are passed unchanged to RsAndroidNative; the size is a Long
     * here and is not derived from the array.
     */
    fun bufferDataF(bufferEnum: Int, bufferSize: Long, buffer: FloatArray, usage: Int) {
        RsAndroidNative.INSTANCE.glBufferDataF(bufferEnum, bufferSize, buffer, usage)
    }

    fun bufferDataS(bufferEnum: Int, size: Long, buffer: ShortArray, usage: Int) {
        RsAndroidNative.INSTANCE.glBufferDataS(bufferEnum, size, buffer, usage)
    }

    /**
     * ByteBuffer.wrap shares the given array without copying. Null pixels pass a null buffer,
     * which makes GL allocate the texture storage without data. The border argument is ignored and
     * 0 is always sent, because OpenGL ES accepts only a border of 0.
     */
    fun texImage2D(target: Int, level: Int, internalFormat: Int, width: Int, height: Int, border: Int, format: Int, typeEnum: Int, pixels: ByteArray?) {
        var pixBuffer: ByteBuffer? = null
        if(pixels != null) pixBuffer = ByteBuffer.wrap(pixels)
        glTexImage2D(target, level, internalFormat, width, height, 0, format, typeEnum, pixBuffer)
    }

    /**
     * Same wrapping as texImage2D(); the region being written must already exist in the texture.
     */
    fun texSubImage2D(target: Int, level: Int, xOffset: Int, yOffset: Int, width: Int, height: Int, format: Int, typeEnum: Int, pixels: ByteArray?) {
        var pixBuffer: ByteBuffer? = null
        if(pixels != null) pixBuffer = ByteBuffer.wrap(pixels)

        glTexSubImage2D(target, level, xOffset, yOffset, width, height, format, typeEnum, pixBuffer)
    }

    /**
     * The delete and gen wrappers all use offset 0, so they read or fill ids from index 0 and the
     * array needs at least n entries.
     */
    fun deleteBuffers(n: Int, ids: IntArray) {
        glDeleteBuffers(n, ids, 0)
    }

    fun deleteFramebuffers(n: Int, ids: IntArray) {
        glDeleteFramebuffers(n, ids, 0)
    }

    fun deleteRenderbuffers(n: Int, ids: IntArray) {
        glDeleteRenderbuffers(n, ids, 0)
    }

    fun deleteTextures(n: Int, ids: IntArray) {
        glDeleteTextures(n, ids, 0)
    }

    fun deleteVertexArrays(n: Int, ids: IntArray) {
        GLES30.glDeleteVertexArrays(n, ids, 0)
    }

    /**
     * Mode 0 is standard alpha blending and 2 is additive (one, one). Mode 3 turns blending off.
     * Any other value, including 1, leaves the blend state and function as they were.
     */
    fun applyBlendMode(blendMode: Int) {
        when (blendMode) {
            0 -> {
                glEnable(GL_BLEND)
                glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
            }

            2 -> {
                glEnable(GL_BLEND)
                glBlendFunc(GL_ONE, GL_ONE)
            }

            3 -> glDisable(GL_BLEND)
        }
    }

    fun genBuffers(n: Int, ids: IntArray)
    {
        glGenBuffers(n, ids, 0)
    }

    fun genFramebuffers(n: Int, ids: IntArray)
    {
        glGenFramebuffers(n, ids, 0)
    }

    fun genRenderbuffers(n: Int, ids: IntArray)
    {
        glGenRenderbuffers(n, ids, 0)
    }

    fun genTextures(n: Int, ids: IntArray)
    {
        glGenTextures(n, ids, 0)
    }

    /**
     * Vertex array objects come from GLES30, so these need an OpenGL ES 3.0 context.
     */
    fun genVertexArrays(n: Int, ids: IntArray)
    {
        GLES30.glGenVertexArrays(n, ids, 0)
    }

    fun getFloatv(pname: Int, data: FloatArray)
    {
        glGetFloatv(pname, data, 0)
    }

    fun getIntegerv(pname: Int, data: IntArray) {
        glGetIntegerv(pname, data, 0)
    }

    /**
     * These pass the caller's offset through, unlike the gen and delete wrappers, so results land
     * at params[offset].
     */
    fun getProgramiv(program: Int, param: Int, params: IntArray, offset: Int) {
        glGetProgramiv(program, param, params, offset)
    }

    fun getShaderiv(shader: Int, param: Int, params: IntArray, offset: Int) {
        glGetShaderiv(shader, param, params, offset)
    }

    fun filterLinear(): Int {
        return GL_LINEAR;
    }

    fun vertexShader(): Int {
        return GL_VERTEX_SHADER;
    }

    fun filterLinearMipmap(): Int {
        return GL_LINEAR_MIPMAP_LINEAR;
    }

    fun versionName(): Int {
        return GL_VERSION;
    }

    fun viewportEnum(): Int {
        return GL_VIEWPORT;
    }

    fun filterLinearMipmapNearest(): Int {
        return GL_LINEAR_MIPMAP_NEAREST;
    }

    fun hint(target: Int, mode: Int) {
        return glHint(target, mode);
    }

    fun isBuffer(buffer: Int): Boolean {
        return glIsBuffer(buffer);
    }

    fun linkStatus(): Int {
        return GL_LINK_STATUS;
    }

    fun activeTexture(texture: Int) {
        return glActiveTexture(texture);
    }

    fun isEnabled(cap: Int): Boolean {
        return glIsEnabled(cap);
    }

    fun lumBase(): Int {
        return GL_LUMINANCE;
    }

    fun attachShader(program: Int, shader: Int) {
        return glAttachShader(program, shader);
    }

    fun isFramebuffer(framebuffer: Int): Boolean {
        return glIsFramebuffer(framebuffer);
    }

    /**
     * Queried with getFloatv(); the value means something only when the anisotropic filtering
     * extension is listed in the extensions string.
     */
    fun maxAnisotropy(): Int {
        // GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
        return 34047;
    }

    fun linkProgram(program: Int) {
        return glLinkProgram(program);
    }

    fun isTexture(texture: Int): Boolean {
        return glIsTexture(texture);
    }

    fun maxTextureSizeName(): Int {
        return GL_MAX_TEXTURE_SIZE;
    }

    /**
     * Binds a buffer object, for example arrayBuffer() or elementArrayBuffer(), to target.
     */
    fun bindBuffer(target: Int, buffer: Int) {
        return glBindBuffer(target, buffer);
    }

    fun isVertexArray(array: Int): Boolean {
        return GLES30.glIsVertexArray(array)
    }

    fun filterNearest(): Int {
        return GL_NEAREST;
    }

    /**
     * The real framebuffer bind, with target usually framebuffer(); 0 binds the window's default
     * framebuffer.
     */
    fun bindFramebuffer(target: Int, framebuffer: Int) {
        return glBindFramebuffer(target, framebuffer);
    }

    fun filterNearestMipmap(): Int {
        return GL_NEAREST_MIPMAP_NEAREST;
    }

    fun bindRenderbuffer(target: Int, renderbuffer: Int) {
        return glBindRenderbuffer(target, renderbuffer);
    }

    /**
     * With unpackAlignmentParam(), this sets the row alignment GL expects in the bytes passed to
     * texImage2D() and texSubImage2D().
     */
    fun pixelStorei(pname: Int, param: Int) {
        return glPixelStorei(pname, param);
    }

    fun zero(): Int {
        return GL_ZERO;
    }

    fun bindTexture(target: Int, texture: Int) {
        return glBindTexture(target, texture);
    }

    fun renderbufferStorage(target: Int, format: Int, width: Int, height: Int) {
        return glRenderbufferStorage(target, format, width, height);
    }

    fun oneConst(): Int {
        return GL_ONE;
    }

    fun bindVertexArray(array: Int) {
        GLES30.glBindVertexArray(array)
    }

    fun scissor(x: Int, y: Int, width: Int, height: Int) {
        return glScissor(x, y, width, height);
    }

    fun oneMinusSrcAlpha(): Int {
        return GL_ONE_MINUS_SRC_ALPHA;
    }

    fun blendFunc(sfactor: Int, dfactor: Int) {
        return glBlendFunc(sfactor, dfactor);
    }

    /**
     * The GLES30 formats marked InlinedApi are accepted only by an OpenGL ES 3.0 context. Here
     * "lum" names return red or red-green float formats, such as GL_R16F.
     */
    @SuppressLint("InlinedApi")
    fun lum16(): Int {
        return GLES30.GL_R16F;
    }

    fun blendFuncSeparate(srcRGB: Int, dstRGB: Int, srcAlpha: Int, dstAlpha: Int) {
        return glBlendFuncSeparate(srcRGB, dstRGB, srcAlpha, dstAlpha);
    }

    fun stencilFunc(func: Int, ref: Int, mask: Int) {
        return glStencilFunc(func, ref, mask);
    }

    @SuppressLint("InlinedApi")
    fun r32f(): Int {
        return GLES30.GL_R32F;
    }

    fun stencilOp(fail: Int, zfail: Int, zpass: Int) {
        return glStencilOp(fail, zfail, zpass);
    }

    @SuppressLint("InlinedApi")
    fun lum8(): Int {
        return GLES30.GL_R8;
    }

    @SuppressLint("InlinedApi")
    fun red(): Int {
        return GLES30.GL_RED;
    }

    fun checkFramebufferStatus(target: Int): Int {
        return glCheckFramebufferStatus(target);
    }

    fun texParameterf(target: Int, pname: Int, param: Float) {
        return glTexParameterf(target, pname, param);
    }

    fun renderbuffer(): Int {
        return GL_RENDERBUFFER;
    }

    fun clear(mask: Int) {
        return glClear(mask);
    }

    fun texParameteri(target: Int, pname: Int, param: Int) {
        return glTexParameteri(target, pname, param);
    }

    fun rendererName(): Int {
        return GL_RENDERER;
    }

    fun clearColor(red: Float, green: Float, blue: Float, alpha: Float) {
        return glClearColor(red, green, blue, alpha);
    }

    fun repeat(): Int {
        return GL_REPEAT;
    }

    fun colorMask(red: Boolean, green: Boolean, blue: Boolean, alpha: Boolean) {
        return glColorMask(red, green, blue, alpha);
    }

    fun uniform1f(location: Int, x: Float) {
        return glUniform1f(location, x);
    }

    @SuppressLint("InlinedApi")
    fun rg(): Int {
        return GLES30.GL_RG;
    }

    fun compileShader(shader: Int) {
        return glCompileShader(shader);
    }

    fun uniform1i(location: Int, x: Int) {
        return glUniform1i(location, x);
    }

    @SuppressLint("InlinedApi")
    fun lumAlpha16(): Int {
        return GLES30.GL_RG16F;
    }

    fun createProgram(): Int {
        return glCreateProgram();
    }

    /**
     * count is the number of vectors, so uniform2fv(loc, 3, v, 0) reads 6 floats from v starting
     * at index 0.
     */
    fun uniform2fv(location: Int, count: Int, v: FloatArray, offset: Int) {
        return glUniform2fv(location, count, v, offset);
    }

    @SuppressLint("InlinedApi")
    fun rg32f(): Int {
        return GLES30.GL_RG32F;
    }

    fun createShader(type: Int): Int {
        return glCreateShader(type);
    }

    fun uniform3fv(location: Int, count: Int, v: FloatArray, offset: Int) {
        return glUniform3fv(location, count, v, offset);
    }

    @SuppressLint("InlinedApi")
    fun lumAlpha8(): Int {
        return GLES30.GL_RG8;
    }

    fun uniform4fv(location: Int, count: Int, v: FloatArray, offset: Int) {
        return glUniform4fv(location, count, v, offset);
    }

    fun rgbBase(): Int {
        return GL_RGB;
    }

    /**
     * count is the number of matrices; one 2×2 matrix takes 4 floats from value starting at
     * offset.
     */
    fun uniformMatrix2fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) {
        return glUniformMatrix2fv(location, count, transpose, value, offset);
    }

    @SuppressLint("InlinedApi")
    fun rgb16(): Int {
        return GLES30.GL_RGB16F;
    }

    fun deleteProgram(program: Int) {
        return glDeleteProgram(program);
    }

    fun uniformMatrix3fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) {
        glUniformMatrix3fv(location, count, transpose, value, offset)
    }

    fun uniformMatrix4fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) {
        return glUniformMatrix4fv(location, count, transpose, value, offset);
    }

    @SuppressLint("InlinedApi")
    fun rgb32f(): Int {
        return GLES30.GL_RGB32F;
    }

    fun useProgram(program: Int) {
        return glUseProgram(program);
    }

    fun rgb565(): Int {
        return GL_RGB565;
    }

    fun deleteShader(shader: Int) {
        return glDeleteShader(shader);
    }

    /**
     * offset is a byte offset into the buffer bound to GL_ARRAY_BUFFER, not a pointer into client
     * memory.
     */
    fun vertexAttribPointer(index: Int, size: Int, type: Int, normalized: Boolean, stride: Int, offset: Int) {
        return glVertexAttribPointer(index, size, type, normalized, stride, offset);
    }

    fun rgbaBase(): Int {
        return GL_RGBA;
    }

    fun setViewport(x: Int, y: Int, width: Int, height: Int) {
        return glViewport(x, y, width, height);
    }

    /**
     * Wraps whatever EGL reports, including EGL_NO_CONTEXT when none is current; the returned
     * handle's isNoContext tells the two apart.
     */
    @SuppressLint("NewApi")
    fun currentContext(): EglContextHandle {
        return EglContextHandle(EGL14.eglGetCurrentContext())
    }

    @SuppressLint("InlinedApi")
    fun rgba16(): Int {
        return GLES30.GL_RGBA16F;
    }

    fun always(): Int {
        return GL_ALWAYS;
    }

    @SuppressLint("InlinedApi")
    fun rgba32f(): Int {
        return GLES30.GL_RGBA32F;
    }

    fun disable(cap: Int) {
        return glDisable(cap);
    }

    fun arrayBuffer(): Int {
        return GL_ARRAY_BUFFER;
    }

    fun scissorTest(): Int {
        return GL_SCISSOR_TEST;
    }

    fun disableVertexAttribArray(index: Int) {
        return glDisableVertexAttribArray(index);
    }

    fun blend(): Int {
        return GL_BLEND;
    }

    fun shadingLanguageVersion(): Int {
        return GL_SHADING_LANGUAGE_VERSION;
    }

    fun drawArrays(mode: Int, first: Int, count: Int) {
        return glDrawArrays(mode, first, count);
    }

    fun clampToEdge(): Int {
        return GL_CLAMP_TO_EDGE;
    }

    fun srcAlpha(): Int {
        return GL_SRC_ALPHA;
    }

    /**
     * Instanced drawing comes from GLES30; primcount copies of the first..first+count vertex range
     * are drawn.
     */
    fun drawArraysInstanced(mode: Int, first: Int, count: Int, primcount: Int) {
        GLES30.glDrawArraysInstanced(mode, first, count, primcount)
    }

    fun colorAttachment0(): Int {
        return GL_COLOR_ATTACHMENT0;
    }

    fun staticDraw(): Int {
        return GL_STATIC_DRAW;
    }

    /**
     * offset is a byte offset into the bound element array buffer.
     */
    fun drawElements(mode: Int, count: Int, type: Int, offset: Int) {
        return glDrawElements(mode, count, type, offset);
    }

    fun colorBufferBit(): Int {
        return GL_COLOR_BUFFER_BIT;
    }

    fun stencilAttachment(): Int {
        return GL_STENCIL_ATTACHMENT;
    }

    fun enable(cap: Int) {
        return glEnable(cap);
    }

    fun compileStatus(): Int {
        return GL_COMPILE_STATUS;
    }

    fun stencilBufferBit(): Int {
        return GL_STENCIL_BUFFER_BIT;
    }

    fun enableVertexAttribArray(index: Int) {
        return glEnableVertexAttribArray(index);
    }

    fun elementArrayBuffer(): Int {
        return GL_ELEMENT_ARRAY_BUFFER;
    }

    fun stencilIndex8(): Int {
        return GL_STENCIL_INDEX8;
    }

    fun framebufferRenderbuffer(target: Int, attachment: Int, renderBufferTarget: Int, renderBufferId: Int) {
        return glFramebufferRenderbuffer(target, attachment, renderBufferTarget, renderBufferId);
    }

    fun extensions(): Int {
        return GL_EXTENSIONS;
    }

    fun stencilTest(): Int {
        return GL_STENCIL_TEST;
    }

    fun framebufferTexture2D(target: Int, attachment: Int, textarget: Int, texture: Int, level: Int) {
        return glFramebufferTexture2D(target, attachment, textarget, texture, level);
    }

    fun fastest(): Int {
        return GL_FASTEST;
    }

    fun texture0(): Int {
        return GL_TEXTURE0;
    }

    fun floatType(): Int {
        return GL_FLOAT;
    }

    fun texture2D(): Int {
        return GL_TEXTURE_2D;
    }

    fun fragmentShader(): Int {
        return GL_FRAGMENT_SHADER;
    }

    fun magFilter(): Int {
        return GL_TEXTURE_MAG_FILTER;
    }

    fun framebuffer(): Int {
        return GL_FRAMEBUFFER;
    }

    fun maxAnisotropyName(): Int {
        // GL_TEXTURE_MAX_ANISOTROPY_EXT
        return 34046;
    }

    fun framebufferBinding(): Int {
        return GL_FRAMEBUFFER_BINDING;
    }

    fun minFilter(): Int {
        return GL_TEXTURE_MIN_FILTER;
    }

    fun framebufferComplete(): Int {
        return GL_FRAMEBUFFER_COMPLETE;
    }

    fun wrapS(): Int {
        return GL_TEXTURE_WRAP_S;
    }

    /**
     * Builds mipmaps for the texture currently bound to target, for example texture2D() after
     * bindTexture().
     */
    fun generateMipmap(target: Int) {
        glGenerateMipmap(target);
    }

    fun framebufferIncompleteAttachment(): Int {
        return GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT;
    }

    fun wrapT(): Int {
        return GL_TEXTURE_WRAP_T;
    }

    /**
     * Returns and clears one error flag, the same way checkGlError() does.
     */
    fun getError(): Int {
        return glGetError();
    }

    fun framebufferIncompleteDimensions(): Int {
        return GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS;
    }

    fun triangles(): Int {
        return GL_TRIANGLES;
    }

    fun framebufferIncompleteMissingAttachment(): Int {
        return GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT;
    }

    fun triangleStrip(): Int {
        return GL_TRIANGLE_STRIP;
    }

    fun framebufferUnsupported(): Int {
        return GL_FRAMEBUFFER_UNSUPPORTED;
    }

    fun one(): Int {
        return GL_ONE
    }

    fun getProgramInfoLog(program: Int): String {
        return glGetProgramInfoLog(program);
    }

    fun generateMipmapHint(): Int {
        return GL_GENERATE_MIPMAP_HINT;
    }

    fun unpackAlignmentParam(): Int {
        return GL_UNPACK_ALIGNMENT;
    }

    fun incr(): Int {
        return GL_INCR;
    }

    fun unsignedByte(): Int {
        return GL_UNSIGNED_BYTE;
    }

    fun getShaderInfoLog(shader: Int): String {
        return glGetShaderInfoLog(shader);
    }

    fun keep(): Int {
        return GL_KEEP;
    }

    /**
     * Unsigned 16-bit indices, so one indexed draw can address at most 65536 distinct vertices.
     */
    fun getIndexType(): Int {
        return GL_UNSIGNED_SHORT;
    }

    fun less(): Int {
        return GL_LESS;
    }

    fun vendorName(): Int {
        return GL_VENDOR;
    }

    /**
     * GL returns null for an unknown name or on error, so callers must handle null.
     */
    fun getString(name: Int): String? {
        return glGetString(name);
    }

    /**
     * Blending and depth test as one setting: [state] is what the offscreen water passes draw
     * with (no blending, no depth test), [defaultState] what the batch renderer draws with.
     */
    class State(val blend: Boolean, val depthTest: Boolean)

    /**
     * state turns blending and depth testing both off; defaultState has blending on and depth
     * testing off.
     */
    val state = State(blend = false, depthTest = false)

    val defaultState = State(blend = true, depthTest = false)

    /**
     * Sets both capabilities each call whatever their current values, so a later
     * applyState(defaultState) undoes applyState(state). Face culling and other state are not
     * touched.
     */
    fun applyState(state: State) {
        if (state.blend) enable(blend()) else disable(blend())
        if (state.depthTest) enable(GL_DEPTH_TEST) else disable(GL_DEPTH_TEST)
    }
}
