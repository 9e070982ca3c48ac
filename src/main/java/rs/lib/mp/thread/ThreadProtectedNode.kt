/*
 * Node that checks callers are on its controller's thread and can seal a tree of nodes. A child
 * added with addInterThreadChild copies the parent's protection, seal and modifying flags. Later
 * protection and modifying changes reach the child, and seal recurses down. A sealed node skips
 * the thread check, and assertSeal rejects changes unless they are made inside modifySealed.
 */
package rs.lib.mp.thread

import app.common.App

open class ThreadProtectedNode(threadController: GlThreadController? = App.threadController ?: App.mainThreadController) {
    var isSealed: Boolean = false
        private set
    private var isModifyingSealed = false
    private val children = mutableListOf<ThreadProtectedNode>()

    var threadController: GlThreadController?
    var isThreadProtected: Boolean = true
        set(value) {
            field = value
            children.forEach { it.isThreadProtected = value }
        }

    init {
        this.threadController = threadController
    }


    private fun setModifyingSealed(value: Boolean) {
        isModifyingSealed = value
        // Checks this node's thread before children are updated, so a wrong-thread call throws
        // early.
        assertThread()
        for (child in children) {
            child.setModifyingSealed(value)
        }
    }

    protected fun addInterThreadChild(child: ThreadProtectedNode) {
        child.isThreadProtected = isThreadProtected
        // Copied once here; a later seal reaches the child only through seal's recursion.
        child.isSealed = this.isSealed
        child.setModifyingSealed(isModifyingSealed)
        children.add(child)
    }

    protected fun assertSeal() {
        if (isSealed && !isModifyingSealed) throw IllegalStateException("sealed")
    }

    fun assertThread() {
        if (!isThreadProtected) return
        if (threadController == null) return
        if (isSealed) return
        // no check while the current thread has no controller
        if (ThreadControllerRegistry.getCurrentController() == null) return
        threadController?.checkThread()
    }

    fun modifySealed(code: () -> Unit) {
        setModifyingSealed(true)
        code()
        setModifyingSealed(false)
    }

    protected fun removeInterThreadChild(child: ThreadProtectedNode) {
        if (children.remove(child).not()) error("Check failed.")
    }

    fun seal() {
        for (child in this.children) {
            child.seal()
        }
        isSealed = true
    }
}
