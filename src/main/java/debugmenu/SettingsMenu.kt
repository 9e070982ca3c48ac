/*
 * Base view model for settings screens: subclasses build a tree of elements in buildMenu, and this
 * class tracks the top-level nodes, forwards any node change to changeListener, and provides
 * lookup, refresh and teardown.
 */
package debugmenu

import viewmodel.BaseViewModel
import app.model.Element
import app.model.Group
import rs.lib.mp.event.EventListener
import yo.lib.mp.model.YoModel

abstract class SettingsMenu : BaseViewModel() {

    companion object

    val nodes: MutableList<Element> = ArrayList()
    var changeListener: (() -> Unit)? = null
        private set
    /**
     * One listener is shared by every node added through addNode, so disposeNodes can detach it
     * from each of them.
     */
    private val nodeListener = object : EventListener<Element> {
        override fun onEvent(value: Element) {
            changeListener?.invoke()
        }
    }

    fun disposeNodes() {
        for (node in nodes) {
            if (node is Group) {
                node.clearChildren()
            }
            node.changed.removeListener(nodeListener)
        }
        nodes.clear()
    }

    override fun doDispose() {
        disposeNodes()
        changeListener = null
    }

    abstract fun buildMenu()

    open fun onHide() {
    }

    fun addNode(node: Element) {
        nodes.add(node)
        node.changed.addListener(nodeListener)
    }

    fun getNodeById(id: String): Element {
        // error throws IllegalStateException when no node has the id.
        return findNodeById(id) ?: error("Required value was null.")
    }

    /**
     * Searches top-level nodes and one level of group children only; a group's children are
     * checked before the group's own id, and the first match wins.
     */
    fun findNodeById(id: String): Element? {
        for (node in nodes) {
            if (node is Group) {
                for (child in node.children) {
                    if (child.id == id) {
                        return child
                    }
                }
            }
            if (node.id == id) {
                return node
            }
        }
        return null
    }

    /**
     * Invalidates groups together with their direct children; deeper descendants are not touched
     * here.
     */
    fun refreshNodes() {
        for (root in nodes) {
            if (root is Group) {
                root.invalidate()
                for (child in root.children) {
                    child.invalidate()
                }
            } else {
                root.invalidate()
            }
        }
    }

    fun applyOptions() {
        YoModel.options.apply()
    }

    abstract val title: String
}
