package app.landscape2

// The preview's calls from its helper classes (RefreshAction, LocationSelectCallback, ColorFilterAction).

internal fun PreviewFragment.callInitMomentModel() = initMomentModel()

internal fun PreviewFragment.callOnGlPreloadFinish() = onGlPreloadFinish()

/** The hour the preview is panned to. */
internal val PreviewFragment.panOffset: Float
    get() = horizonOffset
