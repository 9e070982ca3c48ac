/*
 * Stand-in for GLSurfaceView's GL thread and surface. Robolectric gives a GLSurfaceView no surface, so its
 * renderer never hears of one. This shadow runs the renderer on a GL thread of its own: once the view is
 * attached and laid out it calls onSurfaceCreated and onSurfaceChanged (with a GL10 that ignores every call; the
 * drawing goes to GLES20, which HeadlessGpu answers), then, frame by frame, runs what queueEvent queued and calls
 * onDrawFrame while the view is resumed (every frame in continuous mode, else on requestRender). The thread ends (and detaching waits for it, as GLSurfaceView does)
 * when the view is detached or the test's application is gone. A GLSurfaceView without a window (a wallpaper engine's)
 * gets its surface from its holder's callbacks instead, and its thread ends when that surface is destroyed.
 * Registered in src/test/resources/robolectric.properties.
 */
package stubs.gl;

import android.app.Application;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(GLSurfaceView.class)
public class HeadlessGlSurface extends ShadowGLSurfaceView {
    public static final long FRAME_MS = 16;

    @RealObject
    private GLSurfaceView view;
    private GlThread thread;
    private volatile int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
    private volatile boolean paused;
    private volatile boolean renderRequested = true;
    private volatile int surfaceWidth;
    private volatile int surfaceHeight;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        thread = new GlThread(renderer, RuntimeEnvironment.getApplication());
        thread.start();
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        thread.events.add(r);
    }

    @Implementation
    protected void requestRender() {
        renderRequested = true;
    }

    @Implementation
    protected void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
    }

    @Implementation
    protected int getRenderMode() {
        return renderMode;
    }

    @Implementation
    @Override
    protected void onPause() {
        paused = true;
    }

    @Implementation
    @Override
    protected void onResume() {
        paused = false;
        renderRequested = true;
    }

    /** As GLSurfaceView's requestExitAndWait: the GL thread has ended when the view leaves its window. */
    @Implementation
    protected void onDetachedFromWindow() throws InterruptedException {
        if (thread != null) {
            thread.exit = true;
            thread.join();
        }
        reflector(GlSurfaceViewReflector.class, view).onDetachedFromWindow();
    }

    @ForType(GLSurfaceView.class)
    interface GlSurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }

    @Implementation
    protected void surfaceCreated(SurfaceHolder holder) {
    }

    @Implementation
    protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        surfaceWidth = w;
        surfaceHeight = h;
    }

    @Implementation
    protected void surfaceDestroyed(SurfaceHolder holder) {
        surfaceWidth = 0;
        surfaceHeight = 0;
    }

    private class GlThread extends Thread {
        final ConcurrentLinkedQueue<Runnable> events = new ConcurrentLinkedQueue<>();
        volatile boolean exit;
        private final GLSurfaceView.Renderer renderer;
        private final Application application;
        private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("equals")) return proxy == args[0];
                    if (method.getName().equals("hashCode")) return System.identityHashCode(proxy);
                    if (method.getName().equals("toString")) return "HeadlessGL10";
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    return null;
                });

        GlThread(GLSurfaceView.Renderer renderer, Application application) {
            super("GLThread (headless)");
            this.renderer = renderer;
            this.application = application;
            setDaemon(true);
        }

        @Override
        public void run() {
            int width = 0;
            int height = 0;
            boolean attached = false;
            try {
                while (RuntimeEnvironment.getApplication() == application && !exit) {
                    boolean held = surfaceWidth > 0;
                    if (view.isAttachedToWindow() || held) {
                        attached = true;
                    } else if (attached) {
                        return;
                    }
                    int w = held ? surfaceWidth : view.getWidth();
                    int h = held ? surfaceHeight : view.getHeight();
                    if (!attached || w == 0 || h == 0) {
                        Thread.sleep(FRAME_MS);
                        continue;
                    }
                    if (width == 0) {
                        renderer.onSurfaceCreated(gl, new EGLConfig() {});
                    }
                    if (width != w || height != h) {
                        width = w;
                        height = h;
                        renderer.onSurfaceChanged(gl, width, height);
                    }
                    Runnable event;
                    while ((event = events.poll()) != null) {
                        event.run();
                    }
                    if (!paused && (renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY || renderRequested)) {
                        renderRequested = false;
                        renderer.onDrawFrame(gl);
                    }
                    Thread.sleep(FRAME_MS);
                }
            } catch (InterruptedException e) {
                // the test ended
            } catch (Throwable t) {
                Log.e("HeadlessGlSurface", "the GL thread stopped", t);
            }
        }
    }
}
