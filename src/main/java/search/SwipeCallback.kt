/*
 * Drives drag and swipe gestures on the suggestion list and reports the results as positions.
 * getMovementFlags decides per row, so only selected rows drag and only swipe-enabled rows swipe,
 * and onMove refuses drops onto unselected rows. Each row's dragging flag follows onChildDraw and
 * is reset in clearView.
 */
package search

import android.graphics.Canvas
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class SwipeCallback : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
    private var onMove: ((Int, Int) -> Unit)? = null
    private var swipedCallback: ((Int) -> Unit)? = null
    private var clearedCallback: (() -> Unit)? = null

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {

        // Unselected rows act as fixed points: returning false keeps the dragged row from swapping
        // with them.
        if (target is SuggestionViewHolder<*> && !target.isSelected()) {
            return false
        }

        val from = viewHolder.layoutPosition
        val to = target.layoutPosition
        // Returning true tells ItemTouchHelper the move happened, so the listener is where the
        // data must be reordered.
        onMove?.invoke(from, to)
        return true
    }

    fun setOnMoveListener(f: ((Int, Int) -> Unit)?) {
        onMove = f
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        swipedCallback?.invoke(viewHolder.layoutPosition)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        if (viewHolder is SuggestionViewHolder<*>) {
            viewHolder.setDragging(false)
        }
        // super resets the translation ItemTouchHelper applied while the row moved.
        super.clearView(recyclerView, viewHolder)
        clearedCallback?.invoke()
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        var dragFlags = 0
        var swipeFlags = 0

        if (viewHolder is SuggestionViewHolder<*>) {
            if (viewHolder.isSelected()) {
                // Example: a selected, swipe-enabled row gets makeFlag(2, 1|2) = 3 shl 16 for drag
                // plus makeFlag(1, 4|8) = 12 shl 8 for swipe. Any other holder class gets 0 and
                // cannot move.
                dragFlags = ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP or ItemTouchHelper.DOWN)
            }
            if (viewHolder.swipeEnabled) {
                swipeFlags = ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_SWIPE, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT)
            }
        }

        return dragFlags or swipeFlags
    }

    override fun isLongPressDragEnabled(): Boolean {
        // With long-press drag off, a long press on a row reaches the row's own listener instead
        // of starting a drag.
        return false
    }

    /**
     * Runs for every frame of a drag or swipe. The row counts as dragging only while the finger
     * holds it, and any holder that is not a SuggestionViewHolder makes the cast below throw.
     */
    override fun onChildDraw(
        c: Canvas,
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        dX: Float,
        dY: Float,
        actionState: Int,
        isCurrentlyActive: Boolean
    ) {
        (viewHolder as SuggestionViewHolder<*>).setDragging(isCurrentlyActive)
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }

    fun setOnSwipedListener(h: ((Int) -> Unit)?) {
        swipedCallback = h
    }
}
