package yo.lib.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives bottom padding to the last element unless it is also the first one.
 */
public class BottomPaddingDecoration extends RecyclerView.ItemDecoration {
    private static final int PADDING_IN_DIPS = 8;
    private final int mPadding;

    public BottomPaddingDecoration(Context context) {
        // Converted once at construction, so 8 dp is 8 px at 160 dpi and 24 px at 480 dpi.
        mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PADDING_IN_DIPS, context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION (-1) comes back for a view whose adapter position is not yet known, such as
        // one being removed; it gets no offset.
        if (position == -1) return;

        // no padding for first item
        if (position == 0) return;

        // no padding for not last item
        RecyclerView.Adapter adapter = parent.getAdapter();
        // Without an adapter there is no count to compare, so nothing is padded. With a single
        // item, position 0 has already returned, so a lone item stays unpadded.
        if (adapter != null && position == adapter.getItemCount() - 1) {
            outRect.bottom = mPadding;
        }
    }
}
