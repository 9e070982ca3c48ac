package yo.lib.mp.model

/**
 * The build's kind: a release build turns the debug flags off (YoHost sets it at start).
 */
object Version {
    @JvmField
    var RELEASE = false
}
