/*
 * A row of dot views, one inflated per item, in which only the dot at the selected index is marked
 * activated. Call setDrawableRes before setItemsCount, because the drawable is applied only when
 * the dots are created; setSelected then toggles the existing children.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import app.activity.LayoutIds;

public class YoDotsView extends LinearLayout {


    private int drawableRes;

    public YoDotsView(Context context) {
        this(context, null, 0);
    }

    public YoDotsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YoDotsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void init(){
        setOrientation(HORIZONTAL);
    }

    /**
     * Example: with 4 dots and index 2, only the third child is activated. An index outside 0..3
     * deactivates all of them.
     */
    public void setSelected(int index){
        final int childCount = getChildCount();
        for(int i=0; i<childCount; i++){
            final View child = getChildAt(i);
            child.setActivated(i == index);
        }
    }

    public void setDrawableRes(int drawableRes) {
        this.drawableRes = drawableRes;
    }

    /**
     * Rebuilds the dots from scratch, so the previous selection is lost and a size of 0 or less
     * leaves the row empty. Inflating with attachToRoot false returns the dot itself, so it can be
     * styled before addView.
     */
    public void setItemsCount(int size){
        removeAllViews();
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for(int i=0; i<size; i++){
            final View view = inflater.inflate(LayoutIds.dotLayout, this, false);
            view.setBackgroundResource(drawableRes);
            addView(view);
        }
    }
}
