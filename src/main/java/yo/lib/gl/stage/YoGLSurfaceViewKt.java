/*
 * Holds one private int constant named after an EGL context attribute.
 */
package yo.lib.gl.stage;

public final class YoGLSurfaceViewKt {
    private static final int EGL_CONTEXT_MAJOR_VERSION = 12440;
}
