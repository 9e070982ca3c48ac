/*
 * Toast-like panel that inflates its own layout and takes every touch that reaches it, so neither
 * its children nor the views beneath react. Two tinted copies of one frame drawable are built
 * during setup. The apply methods switch between them, and the grey one is the starting
 * background.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import yo.app.R;

public class TransientNotification extends LinearLayout implements View.OnTouchListener {

    private Drawable backgroundGrey;
    private Drawable backgroundDark;

    public TransientNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpView();
    }

    private void setUpView() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.transient_notification, this, true);
        // Because onInterceptTouchEvent always returns true, touches go to this view's onTouch
        // rather than to the children.
        setOnTouchListener(this);
        Drawable toastFrame = ContextCompat.getDrawable(getContext(), R.drawable.toast_frame_no_color);
        // Each background starts from its own newDrawable copy of the frame's constant state and
        // is wrapped before tinting.
        backgroundGrey = DrawableCompat.wrap(toastFrame.getConstantState().newDrawable());
        int transientNotificationGreyColor = ContextCompat.getColor(getContext(), R.color.transient_notification_grey_color);
        DrawableCompat.setTint(backgroundGrey, transientNotificationGreyColor);

        backgroundDark = DrawableCompat.wrap(toastFrame.getConstantState().newDrawable());
        // The dark variant uses a fixed ARGB literal as its tint rather than a color resource.
        DrawableCompat.setTint(backgroundDark, 0xFF4E0C14);

        ViewCompat.setBackground(this, backgroundGrey);
    }

    public void applyGreyBackground() {
        ViewCompat.setBackground(this, backgroundGrey);
    }

    public void applyDarkBackground() {
        ViewCompat.setBackground(this, backgroundDark);
    }

    /**
     * Intercepting every event keeps all touches away from the inflated children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the touch after interception.
        return true;
    }
}
