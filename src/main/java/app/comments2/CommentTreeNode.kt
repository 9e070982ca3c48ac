/*
 * Builds a comment subtree from one item by walking the children of its entry. Each child gets
 * level + 1 and inherits the parent's sortKey. Children without replies become plain items;
 * children with replies recurse into expanded nested nodes.
 */
package app.comments2

import app.auth.google.CommentAdapterItem
import treeview.TreeNode

class CommentTreeNode(item: CommentAdapterItem): TreeNode(item) {
    init {
        val map = HashMap<Any, Any?>()
        map.put(item.entry.label, item)
        val branch = item.entry
        for (node in branch.children) {
            if (node.children.isEmpty()) {
                addItem(CommentAdapterItem(branch, node, item.level + 1, item.sortKey, this))
            }
            else {
                // The new item is linked back to its own node so later code can tell grouped items
                // apart.
                val newItem = CommentAdapterItem(branch, node, item.level + 1, item.sortKey, this)
                val item = CommentTreeNode(newItem)
                newItem.node = item
                addItem(item)
                item.setExpanded(true)
            }
        }
    }
}
