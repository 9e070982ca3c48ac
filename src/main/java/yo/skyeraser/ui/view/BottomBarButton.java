/*
 * Bottom-bar button built as a centered vertical layout that inflates an image and a caption into
 * itself, then passes drawable, caption and enabled state to those two children. The caption hides
 * itself when empty.
 */
package yo.skyeraser.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import yo.app.R;

public class BottomBarButton extends LinearLayout {

    private ImageView imageView;
    private TextView captionView;

    public BottomBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpViews();
    }

    private void setUpViews() {
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_bar_button, this, true);
        imageView = findViewById(R.id.image);
        captionView = findViewById(R.id.caption);
        // Children are not clipped to their bounds, so the image can draw past them.
        setClipChildren(false);
    }

    public void setButtonDrawable(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    public void setCaption(String caption) {
        captionView.setText(caption);
        // A null or empty caption makes the text view GONE, so it takes no space and the image
        // stays centered alone.
        captionView.setVisibility(TextUtils.isEmpty(caption) ? GONE : VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The image view gets the same enabled state, so its drawable can show disabled state too.
        imageView.setEnabled(enabled);
    }

    public void setButtonDrawable(int drawableId) {
        // Builds the drawable from a vector resource with the current theme. The cast requires the
        // inflated image view to be an AppCompatImageView.
        Drawable drawable = VectorDrawableCompat.create(getContext().getResources(), drawableId, getContext().getTheme());
        ((AppCompatImageView)imageView).setImageDrawable(drawable);
    }
}
