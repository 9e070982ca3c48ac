/*
 * Keeps an ordered list of child display objects and pushes tree state down to them. Adding a
 * child detaches it from any previous parent, sets the parent, invalidates its world alpha, clip
 * rect, transform and visibility, refreshes its enabled state and color transform, hands it the
 * stage and then calls afterAdded. Removal clears the parent and stage links before afterRemoved.
 * Invalidation and update calls recurse through the children; alpha, clip and visibility stop at
 * nodes already marked invalid. Color transforms compose lazily: each container caches its
 * composite, and children read it through getCompositeColorTransform.
 */
package rs.lib.mp.pixi

import color.ColorTransformUtil
import app.common.Log2
import app.text.RegexPattern

open class DisplayContainer : DisplayObject() {
    /**
     * Replacing the list directly does not update the parent or stage of the children.
     */
    var children = ArrayList<DisplayObject>()
    /**
     * Composite handed to children, assigned by reference: own colorTransform, the parent's
     * composite or the reused product array, or null when neither side has a transform.
     */
    private var lastColorTransform: FloatArray? = null
    private var isReported = false

    init {
        // A bare container is marked not renderable; TextureSprite sets the flag back to true.
        this.isRenderable = false
    }

    fun getChildAt(index: Int): DisplayObject {
        return children[index]
    }

    override fun getStageRoot(): Stage? {
        return super.getStageRoot()
    }

    protected open fun doAfterChildrenAdded() {
    }

    /**
     * Called before children start to dispose
     */
    protected open fun doBeforeChildrenDispose() {
    }

    /**
     * Adds the particular DisplayObject to the display list
     *
     * @param child
     */
    open fun addChild(child: DisplayObject) {
        if (!isReported) {
            isReported = true
        }
        // Detaching from the old parent first means re-adding a child that is already here moves
        // it to the end instead of listing it twice.
        val parent = child.parent
        parent?.removeChild(child)
        // Parent is set before the invalidate and update calls, since updateColorTransform reads
        // the parent's composite.
        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()
        child.setStageRoot(getStage())
        children.add(child)
        child.afterAdded()
    }

    /**
     * Adds the DisplayObject to the display list by specified index position. -1 means "add to the end of the display list"
     *
     * @param child
     * @param index
     */
    open fun addChildAt(child: DisplayObject, index: Int) {
        getThreadController().checkThread()
        // Valid range is -1 through children.size inclusive; -1 and size both append.
        if (index < -1 || index > children.size) {
            throw IndexOutOfBoundsException()
        }

        val parent = child.parent
        // Reordering within this container: the child is removed first, so index counts positions
        // in the shortened list. Example: in [A, B, C], moving A to 2 leaves [B, C], and 2 >= size
        // appends, giving [B, C, A]. No invalidation or callbacks run on this path.
        if (parent === this) {
            children.remove(child)
            if (index == -1 || index >= children.size) {
                children.add(child)
            } else {
                children.add(index, child)
            }
            return
        }

        parent?.removeChild(child)
        // Like addChild, this path calls updateColorTransform once the parent is set.
        if (index == -1 || index == children.size) {
            children.add(child)
        } else {
            children.add(index, child)
        }

        child.parent = this
        child.invalidateWorldAlpha()
        child.invalidateWorldClipRect()
        child.invalidateWorldTransform(true)
        child.invalidateWorldVisible()
        child.updateWorldEnabled()
        child.updateColorTransform()

        child.setStageRoot(getStageRoot())
        child.afterAdded()
    }

    /**
     * Removes any children in the display list
     */
    fun removeChildren() {
        getThreadController().checkThread()
        // Each pass removes whatever sits at index 0, so n calls empty a list of n children, with
        // afterRemoved running in list order.
        val n = children.size
        for (i in 0 until n) {
            removeChild(children[0])
        }
    }

    /**
     * Returns null if no child has the given name
     *
     * @param name
     * @return
     */
    fun getChildByNameOrNull(name: String): DisplayObject? {
        val index = getChildIndexByName(name)
        return if (index != -1) children[index] else null
    }

    fun getChildByName(name: String): DisplayObject {
        // Throws IllegalStateException from error() when no child has the name.
        return getChildByNameOrNull(name) ?: error("Required value was null.")
    }

    /**
     * Linear scan of direct children only; with duplicate names the first match wins.
     */
    fun getChildIndexByName(name: String): Int {
        val n = children.size
        for (i in 0 until n) {
            val ob = children[i]
            if (ob.name == name) {
                return i
            }
        }
        return -1
    }

    open fun removeChild(child: DisplayObject) {
        getThreadController().checkThread()
        // A DisplayObject that is not in this list fails with RuntimeException instead of being
        // ignored.
        val index = children.indexOf(child)
        if (index == -1) {
            throw RuntimeException("child not found, child=" + child + ", this=" + this)
        }
        // Parent and stage links are cleared before the list removal, so afterRemoved sees a
        // detached child.
        child.parent = null
        if (child.getStageRoot() != null) {
            child.setStageRoot(null)
        }
        children.removeAt(index)
        child.afterRemoved()
    }

    /**
     * Disposes the DisplayObjectContainer and it's children
     */
    override fun dispose() {
        // A container already flagged disposed only logs and returns.
        if (isDisposed) {
            Log2.warning("DisplayObjectContainer() Attempt to dispose for the second time, name=" + name)
            return
        }
        doBeforeChildrenDispose()
        // The loop always disposes children[0], so it moves on to the next child only if a child's
        // dispose takes it out of this list.
        val n = children.size
        for (i in 0 until n) {
            children[0].dispose()
        }
        super.dispose()
    }

    override fun dragged() {
        val n = children.size
        for (i in 0 until n) {
            children[i].dragged()
        }
        super.dragged()
    }

    override fun setStageRoot(value: Stage?) {
        super.setStageRoot(value)
        // A child found disposed after setStageRoot is treated as gone from the list, so the same
        // index is read again and n shrinks by one.
        var i = 0
        var n = children.size
        while (i < n) {
            val ch = children[i]
            ch.setStageRoot(value)
            if (ch.isDisposed) {
                i--
                n--
            }
            i++
        }
        // doAfterChildrenAdded fires only when a stage is attached, never on detach with null.
        if (value != null) {
            // Called after the children received the stage
            doAfterChildrenAdded()
        }
    }


    /**
     * Marks every descendant invalid without stopping early; recomputation waits until
     * getCompositeColorTransform or updateColorTransform runs.
     */
    override fun invalidateColorTransform() {
        for (ch in children) {
            ch.invalidateColorTransform()
        }
        isColorTransformInvalid = true
    }

    override fun updateColorTransform() {
        // Cleared first: reading the composite below must not update it again.
        isColorTransformInvalid = false
        val parent = this.parent
        val parentTransform = parent?.getCompositeColorTransform()
        // Three cases. With no parent composite, the own colorTransform is used. With no own
        // transform, the parent's array is reused. With both, the product goes into this object's
        // composite array, which ColorTransformUtil.create allocates once and later updates reuse.
        if (parentTransform == null) {
            lastColorTransform = this.colorTransform
        } else if (this.colorTransform == null) {
            lastColorTransform = parentTransform
        } else {
            super.getCompositeColorTransform() ?: let {
                setCompositeColorTransform(ColorTransformUtil.create())
            }
            ColorTransformUtil.multiply(this.colorTransform, parentTransform, super.getCompositeColorTransform()!!)
            lastColorTransform = super.getCompositeColorTransform()
        }
        isColorTransformInvalid = false
        // Children apply only after this container's composite is settled, so their reads hit the
        // cache.
        for (w in children) {
            w.applyColorTransform()
        }
    }

    /**
     * Recomputes only after invalidation, so many children reading it cost one update.
     */
    override fun getCompositeColorTransform(): FloatArray? {
        if (isColorTransformInvalid) {
            updateColorTransform()
        }
        return lastColorTransform
    }

    override fun setCompositeColorTransform(compositeColorTransform: FloatArray?) {
        super.setCompositeColorTransform(compositeColorTransform)
        // Keeps the cache in step, so a composite set from outside is what children read.
        this.lastColorTransform = compositeColorTransform
    }


    override fun invalidateWorldAlpha() {
        // Stops at a node already invalid, taking its subtree as invalidated with it; repeated
        // invalidation then does not walk the whole tree.
        if (isWorldAlphaInvalid) return
        super.invalidateWorldAlpha()
        for (ch in children) {
            ch.invalidateWorldAlpha()
        }
    }

    override fun invalidateWorldTransform(all: Boolean) {
        // all=true forces the walk through nodes already invalid; with false, an invalid node
        // stops the descent.
        if (all || !isWorldTransformInvalid) {
            super.invalidateWorldTransform(all)
            for (ch in children) {
                ch.invalidateWorldTransform(all)
            }
        }
    }

    override fun invalidateWorldVisible() {
        if (isWorldVisibleInvalid) return
        super.invalidateWorldVisible()
        for (ch in children) {
            ch.invalidateWorldVisible()
        }
    }

    /**
     * Invalidates world clip rect including children.
     */
    override fun invalidateWorldClipRect() {
        if (isWorldClipRectInvalid) return
        super.invalidateWorldClipRect()
        for (ch in children) {
            ch.invalidateWorldClipRect()
        }
    }

    override fun updateWorldEnabled() {
        super.updateWorldEnabled()
        for (ch in children) {
            ch.updateWorldEnabled()
        }
    }

    override fun updateTransform() {
        // Unlike the invalidate methods, this recurses over the whole subtree on every call,
        // parent before children.
        super.updateTransform()
        for (ch in children) {
            ch.updateTransform()
        }
    }

    fun queryChildren(regex: RegexPattern): List<DisplayObject> {
        val result = ArrayList<DisplayObject>()
        for (ch in children) {
            // Children with a null name never match; only direct children are tested, in list
            // order.
            if (ch.name?.let { regex.matches(it) } == true) {
                result.add(ch)
            }
        }
        return result
    }

}
