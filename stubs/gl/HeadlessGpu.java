/*
 * Stand-in for the GPU. Robolectric has no GL context: its GLES20 hands out texture, shader and
 * program names and ignores every other call. This shadow adds the answers the renderer asks of the
 * device (GL version, extensions, texture size limits), so frames are walked and drawn nowhere.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs.gl;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class HeadlessGpu extends ShadowGLES20 {
    public static final int MAX_TEXTURE_SIZE = 4096;

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VERSION:
                return "OpenGL ES 2.0 (headless)";
            case GLES20.GL_VENDOR:
            case GLES20.GL_RENDERER:
                return "headless";
            case GLES20.GL_SHADING_LANGUAGE_VERSION:
                return "OpenGL ES GLSL ES 1.00";
            case GLES20.GL_EXTENSIONS:
                return "";
            default:
                return null;
        }
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        switch (pname) {
            case GLES20.GL_MAX_TEXTURE_SIZE:
            case GLES20.GL_MAX_RENDERBUFFER_SIZE:
                params[offset] = MAX_TEXTURE_SIZE;
                break;
            case GLES20.GL_VIEWPORT:
                params[offset] = 0;
                params[offset + 1] = 0;
                params[offset + 2] = MAX_TEXTURE_SIZE;
                params[offset + 3] = MAX_TEXTURE_SIZE;
                break;
            default:
                params[offset] = 0;
        }
    }
}
