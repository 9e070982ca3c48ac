package pritavan

import app.pritavan.CategoryStatus

/**
 * A change of the create-landscape row: whether its buttons (and the hint over them) are shown,
 * and whether the list scrolls to the row.
 */
open class SectionEvent(visible: Boolean) : CategoryStatus(visible) {
    @JvmField
    var scrollToItem = false
}
