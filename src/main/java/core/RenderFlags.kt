package core

/**
 * Renderer diagnostics switch; YoHost turns it on in beta builds.
 */
object RenderFlags {
    @JvmField
    var debug = false
}
