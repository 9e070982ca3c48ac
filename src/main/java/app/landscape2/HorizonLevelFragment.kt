package app.landscape2

/** The photo editor's horizon step: the preview in horizon level mode. */
class HorizonLevelFragment : PreviewFragment("HorizonLevelFragment") {
    init {
        mode = Mode.MODE_HORIZON_LEVEL
    }
}
