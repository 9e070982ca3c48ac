/*
 * Mutable result of a landscape edit: whether it is new, whether it was updated, and its id.
 */
package editor

data class EraserResult(
    var newLandscape: Boolean = false,
    var landscapeUpdated: Boolean = false,
    var landscapeId: String? = null
) {
    override fun toString(): String {
        return "SkyEraserResult(newLandscape=$newLandscape, landscapeUpdated=$landscapeUpdated, landscapeId=$landscapeId)"
    }
}
