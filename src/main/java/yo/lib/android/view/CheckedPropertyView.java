/*
 * A vertical LinearLayout that inflates a layout holding a radio button, a title and a summary,
 * then exposes those children through getters and setters. Every constructor ends in the
 * three-argument one, which calls init(). init finds the children by id, so the inflated layout
 * must contain views with those ids; if one is missing its field stays null and the matching
 * setter throws a NullPointerException.
 */
package yo.lib.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import app.activity.LayoutIds;
import app.activity.ViewIds;

public class CheckedPropertyView extends LinearLayout {

    private RadioButton myRadioButton;
    private TextView myTitle;
    private TextView mySummary;

    public CheckedPropertyView(Context context) {
        this(context, null, 0);
    }

    public CheckedPropertyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckedPropertyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the inflated views become direct descendants of this view, which
        // is what lets the findViewById calls below reach them.
        inflater.inflate(LayoutIds.checkedPropertyLayout, this, true);

        myRadioButton = (RadioButton) findViewById(ViewIds.radioButton);
        myTitle = (TextView)findViewById(ViewIds.title);
        mySummary = (TextView)findViewById(ViewIds.summary);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * Looks the padding view up on every call instead of keeping a field. Only top and bottom are
     * set; the view's current left and right padding are kept.
     */
    public void setTopBottomPadding(int padding) {
        final View view = findViewById(ViewIds.padding);
        view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), padding);
    }

    public TextView getSummary() {
        return mySummary;
    }

    public TextView getTitle() {
        return myTitle;
    }

    public void setChecked(boolean checked){
        myRadioButton.setChecked(checked);
    }

    /**
     * The listener sits on the radio button itself, so it also fires when setChecked changes the
     * state from code, not only on taps.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        myRadioButton.setOnCheckedChangeListener(listener);
    }

    public void setSummary(CharSequence text){
        mySummary.setText(text);
    }

    public void setTitle(CharSequence text){
        myTitle.setText(text);
    }
}
