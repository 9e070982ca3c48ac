package app.landscape2

/** The photo editor's sky preview: the landscape shown under the live sky, swiped through the day. */
class SkyPreviewFragment : PreviewFragment("SkyPreviewFragment") {
    init {
        mode = Mode.MODE_PREVIEW
    }
}
