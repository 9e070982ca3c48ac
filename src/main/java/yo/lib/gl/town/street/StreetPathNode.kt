/*
 * A node of a street path tree: building a node with a non-null parent appends it to that parent's
 * children list.
 */
package yo.lib.gl.town.street

import java.util.ArrayList

class StreetPathNode(var parent: StreetPathNode?) {
    var children: ArrayList<StreetPathNode> = ArrayList<StreetPathNode>()
    var road: Road? = null
    var position = 0f
    var distance = 0f

    init {
        if (parent != null && parent!!.children != null) {
            parent!!.children!!.add(this)
        }
    }
}
