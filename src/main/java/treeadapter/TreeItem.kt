package treeadapter

import treeview.TreeNode

/**
 * One entry of a tree-shaped list: a single row, or (as a [TreeNode]) a header row with the rows
 * of its children under it while expanded. An entry tells whoever holds it when its rows change.
 */
abstract class TreeItem {
    /** The node this entry sits in, null at the top of the list. */
    var holder: TreeNode? = null

    /** Told of changes of a top-level entry: the list that shows it. */
    var onChanged: (() -> Unit)? = null

    /** The rows this entry shows: one for a plain item. */
    open val rowCount: Int
        get() = 1

    /** The row at index (0 until rowCount) of this entry. */
    open fun rowAt(index: Int): TreeItem {
        require(index == 0)
        return this
    }

    fun notifyChanged() {
        val node = holder
        if (node != null) node.notifyChanged() else onChanged?.invoke()
    }
}
