/*
 * Immutable options for a tile overlay: provider, transparency, visibility, an id and a
 * main-thread flag. Equality and hashing use every field, so two options with the same values are
 * interchangeable as map keys.
 */
package tileoverlay.model

class YoTileOverlayOptions(
    val provider: TileProvider,
    val transparency: Float = 0.0f,
    val visible: Boolean = true,
    private val id: String,
    val workInMainThread: Boolean = true
) {
    override fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }
        if (o !is YoTileOverlayOptions) {
            return false
        }
        val that: YoTileOverlayOptions = o
        if (provider != that.provider) {
            return false
        }
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches the toBits() used in hashCode().
        if (java.lang.Float.compare(transparency, that.transparency) != 0) {
            return false
        }
        if (visible != that.visible) {
            return false
        }
        if (id != that.id) {
            return false
        }
        return workInMainThread == that.workInMainThread
    }

    override fun hashCode(): Int {
        // Folds the fields in with multiplier 31, in the same order that equals() checks them.
        var result: Int = ((provider.hashCode() * 31) +
                transparency.toBits())
        result = (((((result * 31) +
                (if (visible) 1 else 0))
                * 31) +
                id.hashCode())
                * 31) +
                (if (workInMainThread) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "YoTileOverlayOptions(provider=$provider, transparency=$transparency, visible=$visible, id=$id, workInMainThread=$workInMainThread)"
    }
}
