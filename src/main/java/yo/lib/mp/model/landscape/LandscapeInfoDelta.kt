/*
 * Flags which parts of an info changed. Setting horizonLevel or all marks isModified even when the
 * value is false, while manifest does not.
 */
package yo.lib.mp.model.landscape

class LandscapeInfoDelta(val info: LandscapeInfo) {
    var isModified = false
    var isThreadCopy = false

    var manifest: Boolean = false

    var horizonLevel: Boolean = false
        set(value) {
            field = value
            isModified = true
        }

    var all: Boolean = false
        set(value) {
            field = value
            isModified = true
        }
}
