/*
 * Base GLSurfaceView that renders a LandscapeStage through a GlRenderer and feeds it input.
 * Touches and scroll gestures are copied, and together with scale gestures they are replayed on
 * the GL thread through queueEvent; each touch also goes to onTouch. Pausing happens in two steps:
 * onPause marks the view paused and may hold back the real pause. Once the renderer reports it has
 * paused, the real pause runs on the app thread and is recorded in isSuperPause.
 */
package yo.lib.gl.stage

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import app.common.App
import app.common.DebugFlags
import app.common.Log2
import app.landscape.stage.LandscapeStage
import app.renderer.GlRenderer
import app.log.Logger
import input.TimedMotionEvent
import looper.EventLoop
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.ScaleChangeEvent
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.mp.pixi.Stage
import talbera.render.BaseGlSurfaceView

/**
 * The GLSurfaceView class which uses GlRenderer.
 */
abstract class YoGLSurfaceView(context: Context) : BaseGlSurfaceView(context) {
    private val simpleGestureDetector: GestureDetectorCompat
    private val scaleGestureDetector: ScaleGestureDetector
    /**
     * Holds the latest touch wrapper, set by onTouchEvent before the gesture detectors run, so the
     * scroll and scale callbacks can attach it to their events.
     */
    private var currentGlEvent: PixiEvent? = null
    @JvmField
    val onTouch = Signal<PixiEvent>()
    var isPaused: Boolean = false
        private set
    /**
     * True once the real GLSurfaceView onPause has run from onPausedRender; onResume clears it
     * after calling the real onResume.
     */
    internal var isSuperPause: Boolean = false
    @JvmField
    var isSurfaceCreated: Boolean = false
    @JvmField
    val onSurfaceCreated = Signal<rs.lib.mp.event.Event>()
    @JvmField
    val renderer = GlRenderer("app", this, object : Stage.StageFactory {
        override fun create(renderer: MpPixiRenderer): Stage {
            return LandscapeStage(renderer)
        }
    })
    /**
     * Runs when the renderer signals its surface was created: it marks the surface, lets the
     * subclass set up, then dispatches a "created" event.
     */
    private val onGlSurfaceCreatedHandler = object : EventListener<rs.lib.mp.event.Event> {
        override fun onEvent(value: rs.lib.mp.event.Event?) {
            isSurfaceCreated = true
            doGlSurfaceCreated()
            onSurfaceCreated.dispatch(rs.lib.mp.event.Event("created"))
        }
    }
    /**
     * Posted to the app thread, it pauses the underlying GLSurfaceView only if the view is still
     * paused by then and was not already paused this way.
     */
    private val onPausedRender = object : EventListener<Any> {
        override fun onEvent(value: Any?) {
            App.instance.post {
                if (isPaused) {
                    if (isSuperPause) {
                        return@post
                    }
                    isSuperPause = true
                    super@YoGLSurfaceView.onPause()
                }
            }
        }
    }

    protected abstract fun doGlSurfaceCreated()

    protected val stage: Stage
        get() = renderer.stage

    val threadController: EventLoop
        get() = renderer.threadController as EventLoop

    init {
        simpleGestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                val time: Long = System.currentTimeMillis()
                // The event is copied because the queued block runs later on the GL thread; the
                // copy is recycled there after dispatch.
                val e = MotionEvent.obtain(e2)
                val event =
                    ScrollEvent(
                        checkNotNull(this@YoGLSurfaceView.currentGlEvent),
                        TimedMotionEvent(e, time),
                        distanceX,
                        distanceY,
                        0
                    )
                queueEvent {
                    val stage = this@YoGLSurfaceView.stage
                    stage.dispatchScroll(event)
                    e.recycle()
                }
                return true
            }
        })
        scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                // The last argument marks the gesture step: 1 from onScaleBegin, 0 from onScale
                // and 2 from onScaleEnd.
                val event = ScaleChangeEvent(
                    checkNotNull(currentGlEvent),
                    detector.focusX,
                    detector.focusY,
                    detector.scaleFactor,
                    0
                )
                queueEvent {
                    val stage = stage
                    stage.dispatchScale(event)
                }
                return true
            }

            override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
                val event = ScaleChangeEvent(
                    checkNotNull(currentGlEvent),
                    detector.focusX,
                    detector.focusY,
                    detector.scaleFactor,
                    1
                )
                queueEvent {
                    val stage = stage
                    stage.dispatchScale(event)
                }
                return true
            }

            override fun onScaleEnd(detector: ScaleGestureDetector) {
                val event = ScaleChangeEvent(
                    checkNotNull(currentGlEvent),
                    detector.focusX,
                    detector.focusY,
                    detector.scaleFactor,
                    2
                )
                queueEvent {
                    val stage = stage
                    stage.dispatchScale(event)
                }
            }
        })
        this.setEGLContextClientVersion(2)
        this.setEGLContextFactory(ContextFactory())
        this.renderer.onPaused.add(onPausedRender)
        this.renderer.onCreated.add(onGlSurfaceCreatedHandler)
        try {
            // Depth and stencil sizes depend on the device model, all with 8-bit RGBA. The two
            // named models get 16-bit depth with 1 or 8 stencil bits, and every other model gets
            // no depth buffer and 1 stencil bit. An exception here is logged rather than thrown.
            if (Build.MODEL == "Impress Cube") {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            }
            else if (Build.MODEL.contains("TB-X605")) {
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 8)
            }
            else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        } catch (t: Exception) {
            Logger.logException(t)
        }
        this.setRenderer(this.renderer)
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        if (DebugFlags.isPreserveEglContext) {
            this.setPreserveEGLContextOnPause(true)
        }
        if (!DebugFlags.isQuickScaleAllowed) {
            scaleGestureDetector.isQuickScaleEnabled = false
        }
    }

    fun dispose() {
        // The renderer's thread controller is disposed only when a surface was created; the
        // subclass's doDispose runs before the listeners are removed and the renderer is disposed.
        if (this.isSurfaceCreated) {
            renderer.threadController.dispose()
        }
        this.doDispose()
        this.renderer.onPaused.remove(onPausedRender)
        this.renderer.onCreated.remove(onGlSurfaceCreatedHandler)
        this.renderer.dispose()
    }

    fun onAppActivityResume() {
        Logger.info("AppGlSurface.onAppActivityResume()")
    }

    override fun onPause() {
        Log2.debug("AppGLSurface.onPause()")
        // isPaused is set even when DebugFlags.isPauseBlocked holds back the base onPause, so
        // onPausedRender can still pause later.
        isPaused = true
        if (!DebugFlags.isPauseBlocked) {
            super.onPause()
        }
    }

    override fun onResume() {
        Log2.debug("AppGLSurface.onResume()")
        if (isPaused) {
            isPaused = false
        }
        // The base onResume runs unless pausing is blocked and no real pause happened. With
        // isPauseBlocked set and isSuperPause false the surface was never paused, so the call is
        // skipped. With isSuperPause true it resumes and clears the flag.
        if (!(DebugFlags.isPauseBlocked && !isSuperPause)) {
            super.onResume()
            isSuperPause = false
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        App.markTouch()
        val time: Long = System.currentTimeMillis()
        // The copy is dispatched to the stage on the GL thread only if the renderer is ready, and
        // it is recycled there either way.
        val event = MotionEvent.obtain(e)
        val glEvent = TimedMotionEvent(event, time)
        currentGlEvent = glEvent
        queueEvent {
            if (renderer.isReady()) {
                stage.dispatchTouch(glEvent, time)
            }

            (glEvent.nativeEvent as MotionEvent).recycle()
        }
        // The detectors get the original event after currentGlEvent is set, since their callbacks
        // read it through checkNotNull.
        simpleGestureDetector.onTouchEvent(e)
        scaleGestureDetector.onTouchEvent(e)
        val doTouchEvent = this.doTouchEvent(e)
        onTouch.dispatch(TimedMotionEvent( e, App.currentTime() ))
        return doTouchEvent
    }

    protected open fun doDispose() {
        // override
    }

    protected open fun doTouchEvent(event: MotionEvent): Boolean {
        // override
        return true
    }
}
