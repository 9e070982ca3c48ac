package app.landscape2

import rs.lib.mp.RsError
import yo.lib.mp.model.server.ml.InferenceTaskParams
import yo.lib.mp.model.server.ml.SkyMaskInferenceTaskStatus

// The editor steps' calls in the forms they make them.

/** The sky mask of an earlier server task is fetched again by its params. */
internal fun EraserChoiceFragment.detectSkyFromParams(params: InferenceTaskParams) = retrySkyMaskTask(params)

internal fun SkyMaskInferenceTaskStatus.getTaskParams(): InferenceTaskParams = taskParams

internal fun RsError.id(): String? = errorId

internal fun PreviewFragment.callInitMomentModel() = initMomentModel()

internal fun PreviewFragment.callOnGlPreloadFinish() = onGlPreloadFinish()
