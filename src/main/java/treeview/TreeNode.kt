package treeview

import treeadapter.TreeItem

/**
 * A header row with child entries; the children's rows show under the header while the node is
 * expanded. Positions count the header as 0, so child i sits at position i + 1.
 */
open class TreeNode(val header: TreeItem) : TreeItem() {
    private val children = ArrayList<TreeItem>()
    private var expanded = false

    var isExpanded: Boolean
        get() = expanded
        @JvmName("changeExpanded")
        set(value) = setExpanded(value)

    fun setExpanded(value: Boolean) {
        if (expanded == value) return
        expanded = value
        notifyChanged()
    }

    override val rowCount: Int
        get() = 1 + if (expanded) children.sumOf { it.rowCount } else 0

    override fun rowAt(index: Int): TreeItem {
        if (index == 0) return header
        var i = index - 1
        for (child in children) {
            val n = child.rowCount
            if (i < n) return child.rowAt(i)
            i -= n
        }
        throw IndexOutOfBoundsException("row $index of $rowCount")
    }

    fun childCount(): Int = children.size

    fun groupCount(): Int = children.size

    fun getChild(index: Int): TreeItem = children[index]

    fun add(item: TreeItem) = insert(children.size, item)

    fun addItem(item: TreeItem) = add(item)

    /** A negative index inserts at the front. */
    fun insert(index: Int, item: TreeItem) {
        item.holder = this
        children.add(index.coerceIn(0, children.size), item)
        notifyChanged()
    }

    fun remove(item: TreeItem) {
        if (children.remove(item)) {
            item.holder = null
            notifyChanged()
        }
    }

    /** The position of a child (1 for the first), -1 when it is not a child of this node. */
    fun indexOf(item: TreeItem): Int {
        val i = children.indexOf(item)
        return if (i < 0) -1 else i + 1
    }

    fun positionOf(item: TreeItem): Int = indexOf(item)
}
