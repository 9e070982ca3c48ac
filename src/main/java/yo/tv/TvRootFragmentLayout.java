/*
 * Frame layout that hands focus decisions to two optional listeners. Focus search asks one
 * listener for a target and uses the default search when it returns null. The other listener fully
 * replaces descendant focus requests and is told after each child focus change. With no listeners
 * set, each override behaves like a plain FrameLayout.
 */
package yo.tv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class TvRootFragmentLayout extends FrameLayout {
    public interface OnFocusSearchListener {

        View onFocusSearch(View focused, int dir);

    }

    public interface OnChildFocusListener {

        /**
         * Its return value becomes this layout's answer, and the default descendant search is
         * skipped.
         */
        boolean handleDescendantFocus(int direction, Rect previouslyFocusedRect);

        /**
         * Called after the superclass has recorded the newly focused child.
         */
        void notifyChildFocus(final View child, final View focused);
    }

    private OnFocusSearchListener focusSearchListener;
    private OnChildFocusListener childFocusListener;

    public TvRootFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TvRootFragmentLayout(Context context, AttributeSet attrs) {
        // A defStyleAttr of 0 applies no default style attribute.
        this(context, attrs, 0);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (focusSearchListener != null) {
            View result = focusSearchListener.onFocusSearch(focused, direction);
            if (result != null) {
                return result;
            }
        }

        return super.focusSearch(focused, direction);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        if (childFocusListener != null) {
            return childFocusListener.handleDescendantFocus(direction, previouslyFocusedRect);
        }
        return super.onRequestFocusInDescendants(direction, previouslyFocusedRect);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // The superclass runs first, so the focus chain is already updated when the listener is
        // notified.
        super.requestChildFocus(child, focused);

        if (childFocusListener != null) {
            childFocusListener.notifyChildFocus(child, focused);
        }
    }

    public void setOnChildFocusListener(OnChildFocusListener listener) {
        childFocusListener = listener;
    }

    public void setOnFocusSearchListener(OnFocusSearchListener listener) {
        focusSearchListener = listener;
    }
}
