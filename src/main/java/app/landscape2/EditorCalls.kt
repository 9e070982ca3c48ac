package app.landscape2

import app.landscape.stage.LandscapeStage
import app.landscape.stage.LandscapeTextureRepo
import app.sound.TimeFormat
import astro.SunRiseSet
import app.common.App
import app.common.DebugFlags
import app.state.Devices
import android.graphics.LightingColorFilter
import gl.GlSurfaceView
import observable.LandscapeContext
import yo.skyeraser.ui.view.PreviewPhotoView
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import rs.lib.mp.time.Moment
import yo.lib.mp.model.location.moment.MomentDay
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewInfo
import yo.lib.mp.model.landscape.LandscapeViewManifest
import rs.lib.mp.RsError
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.thread.AbstractThreadController
import rs.lib.mp.thread.GlThreadController
import yo.lib.mp.model.server.ml.InferenceTaskParams
import yo.lib.mp.model.server.ml.SkyMaskInferenceTaskStatus

// The editor steps' calls in the forms they make them.

/** The sky mask of an earlier server task is fetched again by its params. */
internal fun EraserChoiceFragment.detectSkyFromParams(params: InferenceTaskParams) = retrySkyMaskTask(params)

internal fun SkyMaskInferenceTaskStatus.getTaskParams(): InferenceTaskParams = taskParams

internal fun RsError.id(): String? = errorId



/** The GL view's surface is created. */
internal val GlSurfaceView.events: Signal<Event>
    get() = onSurfaceCreated

internal val MpPixiRenderer.isReady: Boolean
    get() = isReady()

/** Landscape work is posted to the render thread. */
internal fun GlThreadController.runOnRenderThread(action: () -> Unit) = post(action)

internal var AbstractThreadController.disposed: Boolean
    get() = isDisposed()
    set(value) = setDisposed(value)

/** The stage now drawn (the preview's own). */
internal val LandscapeStage.Companion.instance: LandscapeStage
    get() = LandscapeStage.stage

/** The landscape textures' loading, which the preview waits for. */
internal fun LandscapeTextureRepo.createLoadTask() = loadTask

// The landscape model in the get/set forms the steps call.

internal fun LandscapeInfo.getManifest(): LandscapeManifest = manifest

internal fun LandscapeInfo.setManifest(value: LandscapeManifest) {
    manifest = value
}

internal fun LandscapeInfo.getDefaultView(): LandscapeViewInfo = defaultView

internal fun LandscapeManifest.getDefaultView(): LandscapeViewManifest = defaultView

internal fun LandscapeManifest.setName(value: String?) {
    name = value
}

@get:JvmName("horizonLevelSet")
internal val LandscapeViewManifest.isHorizonLevelSet: Boolean
    get() = !horizonLevel.isNaN()

internal fun LandscapeViewManifest.isHorizonLevelSet(): Boolean = !horizonLevel.isNaN()

internal fun LandscapeViewManifest.setWantSky(value: Boolean) {
    wantSky = value
}

internal fun LandscapeViewManifest.setWasSkyAutoMasked(value: Boolean) {
    wasSkyAutoMasked = value
}

/** The sky edge takes the default blur again. */
internal fun LandscapeViewManifest.resetMaskBlur() {
    maskBlurRadius = Float.NaN
    maskBlurScale = Float.NaN
}

// The moment in the forms the preview sets it.

internal val MomentDay.sunRiseSetTime: SunRiseSet
    get() = getSunRiseSetTime()

/** A time zone's offset in hours. */
internal fun TimeFormat.getOffset(timeZone: Float): Float = timeZone

/** Hours in milliseconds. */
internal fun TimeFormat.toMillis(hours: Float): Long = getTimeZoneOffset(hours)

internal val Moment.timeZone: Float
    get() = getTimeZone()

internal var Moment.localTime: Long
    get() = getLocalTime()
    set(value) = setLocalTime(value)

internal fun Moment.update() = apply()

internal val Devices.deviceInfo: Devices
    get() = this

internal val DebugFlags.assertionsEnabled: Boolean
    get() = assertsEnabled

/** Runs on the thread's next turn, once the views are laid out. */
internal fun GlThreadController.postWhenReady(action: () -> Unit) = post(action)

internal val LandscapeContainer.landscape: Landscape
    get() = getLandscape()

/** The landscape lays itself out again. */
internal fun Landscape.invalidate() = invalidateLayout()

internal val Stage.onResize: Signal<Any>
    get() = sizeEvent

internal fun LoadFileLandscapeTask.getPictureBitmap() = pictureBitmap

internal fun LoadFileLandscapeTask.getMaskBitmap() = maskBitmap

/** The UI (main) thread's controller. */
internal fun App.getUi(): GlThreadController = uiThread

internal fun GlThreadController.executeOnUiThread(action: () -> Unit) = post(action)

/** The moment's change reaches the landscape's parts. */
internal fun LandscapeContext.update() = apply()

/** The tint the photo is drawn with. */
internal var PreviewPhotoView.colorFilter: LightingColorFilter?
    get() = getColorFilter()
    set(value) = setColorFilter(value)
